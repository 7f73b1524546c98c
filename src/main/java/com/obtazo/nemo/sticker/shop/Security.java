package com.obtazo.nemo.sticker.shop;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Nonces of the purchase requests sent to Market, and the reading of the purchase list Market
 * sends back. The signature of that list is checked by the server when the purchase is sent to
 * it.
 */
public class Security {

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Set<Long> knownNonces = new HashSet<Long>();

    /**
     * One purchase of a purchase state change.
     */
    public static class VerifiedPurchase {
        public final Consts.PurchaseState purchaseState;
        public final String notificationId;
        public final String productId;
        public final String orderId;
        public final long purchaseTime;
        public final String developerPayload;

        public VerifiedPurchase(Consts.PurchaseState purchaseState, String notificationId, String productId, String orderId, long purchaseTime, String developerPayload) {
            this.purchaseState = purchaseState;
            this.notificationId = notificationId;
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
            this.developerPayload = developerPayload;
        }

        @Override
        public String toString() {
            return "VerifiedPurchase{" + purchaseState + ", notificationId=" + notificationId + ", productId=" + productId
                    + ", orderId=" + orderId + ", purchaseTime=" + purchaseTime + ", developerPayload=" + developerPayload + "}";
        }
    }

    public static synchronized long generateNonce() {
        long nonce = RANDOM.nextLong();
        knownNonces.add(nonce);
        return nonce;
    }

    public static synchronized void removeNonce(long nonce) {
        knownNonces.remove(nonce);
    }

    private static synchronized boolean isNonceKnown(long nonce) {
        return knownNonces.contains(nonce);
    }

    /**
     * Reads the purchases from Market's signed JSON. Returns null when the data is missing or
     * malformed, or when its nonce is not one of ours.
     */
    public static ArrayList<VerifiedPurchase> decodePurchaseList(String signedData) {
        if (signedData == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(signedData);
            if (!isNonceKnown(json.optLong("nonce"))) {
                return null;
            }
            JSONArray orders = json.optJSONArray("orders");
            ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                purchases.add(new VerifiedPurchase(
                        Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
                        order.has("notificationId") ? order.getString("notificationId") : null,
                        order.getString("productId"),
                        order.optString("orderId", ""),
                        order.getLong("purchaseTime"),
                        order.optString("developerPayload", null)));
            }
            return purchases;
        } catch (JSONException e) {
            return null;
        }
    }
}
