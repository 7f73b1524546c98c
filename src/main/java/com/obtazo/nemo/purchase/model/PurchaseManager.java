package com.obtazo.nemo.purchase.model;

import com.obtazo.nemo.android.BroadcastManager;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.service.PurchaseService;
import com.obtazo.nemo.model.InAppBillingSignatureException;
import com.obtazo.nemo.model.PurchaseDuplicateException;
import com.obtazo.nemo.model.purchase.DeveloperPayload;
import com.obtazo.nemo.model.purchase.GooglePlayPurchaseResultDto;
import com.obtazo.nemo.model.purchase.ProductType;
import com.obtazo.nemo.util.Logger;

import java.util.Arrays;
import java.util.List;

public class PurchaseManager {

    private static final Logger logger = Logger.getInstance(PurchaseManager.class);

    private final BroadcastManager broadcastManager;

    private final PurchaseService purchaseService;

    public PurchaseManager(PurchaseService purchaseService, BroadcastManager broadcastManager) {
        this.purchaseService = purchaseService;
        this.broadcastManager = broadcastManager;
    }

    /**
     * The success broadcast goes out only when the service reports a purchase. A thrown
     * AsyncException skips it.
     */
    public boolean limitedTimeOfferSticker(String uid, String productId) throws AsyncException {

        logger.debug("limitedTimeOfferSticker: " + uid + " " + productId);

        boolean purchased = purchaseService.limitedTimeOfferSticker(uid, productId);
        if (purchased) {
            broadcastManager.broadcastStickerLimitedTimeOfferSuccess(productId);
        }
        return purchased;
    }

    public List<GooglePlayPurchaseResultDto> purchaseViaGooglePlay(String uid, String inappSignedData, String inappSignature) throws AsyncException, InAppBillingSignatureException,
            PurchaseDuplicateException {
        GooglePlayPurchaseResultDto googleReceipt = purchaseService.purchaseViaGooglePlayV3(uid, inappSignedData, inappSignature);
        // Wraps the single receipt in a fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList(googleReceipt);
    }

    public DeveloperPayload startPurchasingViaGooglePlay(String productId) {

        // to is always null, so both the broadcast's recipient list and the payload carry a single
        // null recipient.
        String to = null;
        logger.debug("startPurchasing via Google Play: " + productId + " to " + to);
        broadcastManager.broadcastStickerPurchaseStarted(Arrays.asList(productId), Arrays.asList(to));

        // The payload marks the purchase as a sticker.
        return new DeveloperPayload(ProductType.STICKER, to);
    }

}
