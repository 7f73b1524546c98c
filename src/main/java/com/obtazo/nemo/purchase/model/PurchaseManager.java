/*
 * Coordinates sticker purchases over two billing channels, Google Play and Fortumo. It keeps local
 * purchase records through the two DAOs, calls the purchase service on the server, and broadcasts
 * each stage. A Fortumo purchase runs start, then purchaseViaFortumo, then complete or cancel.
 * Each later step finds the stored record through the id inside the Fortumo product name, so it
 * finds nothing unless start saved one first. The Google Play methods either record a purchase
 * locally before the store flow or pass the store's signed data to the server.
 */
package com.obtazo.nemo.purchase.model;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.android.BroadcastManager;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.service.PurchaseService;
import com.obtazo.nemo.db.FortumoPurchaseDao;
import com.obtazo.nemo.db.GooglePlayPurchaseDao;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.InAppBillingSignatureException;
import com.obtazo.nemo.model.PurchaseDuplicateException;
import com.obtazo.nemo.model.purchase.DeveloperPayload;
import com.obtazo.nemo.model.purchase.FortumoCheckReceiptResultDto;
import com.obtazo.nemo.model.purchase.GooglePlayPurchaseResultDto;
import com.obtazo.nemo.model.purchase.ProductType;
import com.obtazo.nemo.model.sticker.FortumoProductName;
import com.obtazo.nemo.model.sticker.StickerItemDto;
import com.obtazo.nemo.util.Logger;

import java.util.Arrays;
import java.util.List;

public class PurchaseManager {

    private static final Logger logger = Logger.getInstance(PurchaseManager.class);

    private final BroadcastManager broadcastManager;

    private final PurchaseService purchaseService;

    private final GooglePlayPurchaseDao googlePlayPurchaseDao;

    private final FortumoPurchaseDao fortumoPurchaseDao;

    public PurchaseManager(PurchaseService purchaseService, BroadcastManager broadcastManager, GooglePlayPurchaseDao googlePlayPurchaseDao,
            FortumoPurchaseDao fortumoPurchaseDao) {
        this.purchaseService = purchaseService;
        this.broadcastManager = broadcastManager;
        this.googlePlayPurchaseDao = googlePlayPurchaseDao;
        this.fortumoPurchaseDao = fortumoPurchaseDao;
    }

    public boolean limitedTimeOfferSticker(String uid, String productId) throws AsyncException {

        logger.debug("limitedTimeOfferSticker: " + uid + " " + productId);

        boolean purchased = purchaseService.limitedTimeOfferSticker(uid, productId);
        // Success is broadcast only when the service reports the sticker as purchased; a false
        // result is returned without a broadcast.
        if (purchased) {
            broadcastManager.broadcastStickerLimitedTimeOfferSuccess(productId);
        }
        return purchased;
    }

    public List<GooglePlayPurchaseResultDto> purchaseViaGooglePlay(String uid, String inappSignedData, String inappSignature) throws AsyncException, InAppBillingSignatureException,
            PurchaseDuplicateException {
        // Only the server call is made here. No local purchase record is read or changed, and the
        // single result is wrapped in a one-element list.
        GooglePlayPurchaseResultDto googleReceipt = purchaseService.purchaseViaGooglePlayV3(uid, inappSignedData, inappSignature);
        return Arrays.asList(googleReceipt);
    }

    public DeveloperPayload startPurchasingViaGooglePlay(String productId) {

        // to is always null on this path, so the broadcast carries a one-element list holding null
        // and the payload names no recipient. Nothing is stored locally.
        String to = null;
        logger.debug("startPurchasing via Google Play: " + productId + " to " + to);
        broadcastManager.broadcastStickerPurchaseStarted(Arrays.asList(productId), Arrays.asList(to));

        return new DeveloperPayload(ProductType.STICKER, to);
    }

    /**
     * Records a Google Play purchase of productId for to as waiting for the store.
     */
    public GooglePlayPurchase startPurchasingViaGooglePlay(String productId, String to) {
        // Unlike the one-argument overload, this one stores a record, created after the started
        // broadcast.
        broadcastManager.broadcastStickerPurchaseStarted(Arrays.asList(productId), Arrays.asList(to));
        return googlePlayPurchaseDao.createPurchase(productId, to);
    }

    /**
     * Sends purchases the store reported (older billing flow) to the server, after moving their
     * local records to waiting for the server. The first attempt creates missing records.
     */
    public List<GooglePlayPurchaseResultDto> purchase(String uid, List<String> productIds, List<String> tos, String signedData,
            String signature, List<String> notifyIds, boolean firstTime) throws AsyncException, InAppBillingSignatureException {
        logger.debug("purchase: " + productIds + " to " + tos + " notifyIds " + notifyIds);
        // Records are moved to waiting-for-server before the broadcast and the call, so if
        // purchaseViaGooglePlay throws they stay in that state. notifyIds is only logged.
        googlePlayPurchaseDao.changeToWaitingRPC(productIds, tos, signedData, signature, firstTime);
        broadcastManager.broadcastStickerPurchaseRpcStarted(productIds);
        return purchaseService.purchaseViaGooglePlay(uid, signedData, signature);
    }

    public GooglePlayPurchase findGooglePlayPurchase(String productId, String to) {
        return googlePlayPurchaseDao.findByProductId(productId, to);
    }

    public List<GooglePlayPurchase> listAllGooglePlayPurchases() {
        return googlePlayPurchaseDao.listAll();
    }

    public void deleteGooglePlayPurchase(String productId, String to) {
        googlePlayPurchaseDao.delete(productId, to);
    }

    /**
     * Pairs productIds and tos by index, up to the shorter list.
     */
    public void deleteGooglePlayPurchases(List<String> productIds, List<String> tos) {
        // For example, three product ids and two recipients delete two records, pairing index 0
        // with 0 and 1 with 1; the third product id is ignored.
        for (int i = 0; i < productIds.size() && i < tos.size(); i++) {
            deleteGooglePlayPurchase(productIds.get(i), tos.get(i));
        }
    }

    /**
     * Records a Fortumo purchase of the item for to; its id (given on saving) goes into the
     * Fortumo product name.
     */
    public FortumoPurchase startPurchasingViaFortumo(StickerItemDto item, String to) {
        FortumoPurchase purchase = FortumoPurchase.create(item.getProductId(), to, NemoManagers.pref.getUsername(),
                NemoManagers.stickerManager.getRootRevision(), item.getCode());
        fortumoPurchaseDao.update(purchase);
        broadcastManager.broadcastStickerPurchaseStarted(Arrays.asList(item.getProductId()), Arrays.asList(to));
        return purchase;
    }

    public FortumoPurchase findFortumoPurchase(FortumoProductName fortumoProductName) {
        // A null product name, or one without an id, yields null without a database query.
        return fortumoProductName == null || fortumoProductName.getId() == null ? null : fortumoPurchaseDao.findById(fortumoProductName.getId());
    }

    public FortumoPurchase findFortumoPurchase(String productId, String to) {
        return fortumoPurchaseDao.findByProductId(productId, to);
    }

    public List<FortumoPurchase> listAllFortumoPurchases() {
        return fortumoPurchaseDao.listAll();
    }

    public FortumoCheckReceiptResultDto checkFortumoReceipt(FortumoProductName fortumoProductName) throws AsyncException {
        // The product name is sent in its encoded form, the same form purchaseViaFortumo sends.
        return purchaseService.checkFortumoReceipt(fortumoProductName.encode());
    }

    /**
     * Sends a payment Fortumo billed to the server. Returns the local purchase, or null when there
     * is none for this product name.
     */
    public FortumoPurchase purchaseViaFortumo(String uid, FortumoProductName fortumoProductName, String fortumoUserId, String fortumoPaymentCode)
            throws AsyncException, DomainException {
        FortumoPurchase purchase = findFortumoPurchase(fortumoProductName);
        if (purchase == null) {
            logger.warn("purchaseViaFortumo: no purchase for " + fortumoProductName + " of " + uid);
            return null;
        }
        // The local record moves to waiting for the server and is saved before the broadcast and
        // the server call. If the call throws, the saved state remains and the exception reaches
        // the caller.
        purchase.changeToWaitingRpc(fortumoUserId, fortumoPaymentCode);
        fortumoPurchaseDao.update(purchase);
        broadcastManager.broadcastStickerPurchaseRpcStarted(Arrays.asList(purchase.getProductId()));
        purchaseService.purchaseViaFortumo(purchase.getProductId(), fortumoProductName.encode(), fortumoUserId, fortumoPaymentCode);
        return purchase;
    }

    public void completeFortumoPurchase(FortumoProductName fortumoProductName) {
        FortumoPurchase purchase = findFortumoPurchase(fortumoProductName);
        if (purchase != null) {
            // The record is deleted before success is broadcast; an unknown product name does
            // nothing and broadcasts nothing.
            fortumoPurchaseDao.delete(purchase);
            broadcastManager.broadcastStickerPurchaseRpcSuccess(Arrays.asList(purchase.getProductId()), Arrays.asList(purchase.getTo()));
        }
    }

    public void cancelFortumoPurchase(FortumoProductName fortumoProductName) {
        FortumoPurchase purchase = findFortumoPurchase(fortumoProductName);
        if (purchase != null) {
            // Same lookup and delete as completion, but listeners get a cancel broadcast instead.
            fortumoPurchaseDao.delete(purchase);
            broadcastManager.broadcastStickerPurchaseCanceled(Arrays.asList(purchase.getProductId()), Arrays.asList(purchase.getTo()));
        }
    }

}
