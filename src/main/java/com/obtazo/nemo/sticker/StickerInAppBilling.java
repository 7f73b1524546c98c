/*
 * Wraps the Google Play in-app billing helper so sticker purchases can be started, recorded on the
 * Nemo server and recovered when a purchase exists in Google Play but not on the server. Setup
 * starts in the constructor and runs asynchronously, so every operation first obtains the helper
 * through getIabHelper, which queues callers until setup finishes. Purchase data from Google Play
 * is sent to the server by doRpcPurchase, which retries network failures with growing delays and
 * broadcasts start, success and give-up events. Successful server results then go to
 * insertNotices, which creates purchased notices, status bar notifications and analytics events.
 * Call destroy when done; afterwards helper requests fail with IabHelperDisposedException, which
 * most callers log and swallow.
 */
package com.obtazo.nemo.sticker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.obtazo.future.Completer;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.iab.IabHelper;
import com.obtazo.nemo.iab.IabResult;
import com.obtazo.nemo.iab.Inventory;
import com.obtazo.nemo.iab.Purchase;
import com.obtazo.nemo.json.SimpleJsonMapper;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.InAppBillingSignatureException;
import com.obtazo.nemo.model.purchase.DeveloperPayload;
import com.obtazo.nemo.model.purchase.GooglePlayPurchaseResultDto;
import com.obtazo.nemo.model.purchase.ResultType;
import com.obtazo.nemo.model.sticker.StickerItemDto;
import com.obtazo.nemo.notice.PurchasedNotice;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.RpcAsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StickerInAppBilling {

    private static final Logger debugLogger = Logger.getInstance(StickerInAppBilling.class);
    /**
     * Multiplied by the retry count and by 1000 to give the delay in milliseconds before the next
     * server attempt: 0, 10000 and then 20000 ms.
     */
    private static final int PURCHASE_RPC_RETRY_INTERVAL_FACTOR = 10;
    /**
     * doRpcPurchase gives up once the failed attempt's retry count reaches this value, so a call
     * that starts at 0 makes four attempts in all.
     */
    private static final int PURCHASE_RPC_RETRY_COUNT_MAX = 3;

    private Context applicationContext;

    private IabHelper helper;
    /**
     * Read by getIabHelper and handleActivityResult; changed only by the setup callback and by
     * destroy.
     */
    private State state = State.STARTING;
    /**
     * Futures handed out while setup is still STARTING; the setup callback completes them all with
     * the helper or with an error, then empties the list.
     */
    private List<Completer<IabHelper>> pendingGetIabHelpers = new ArrayList<Completer<IabHelper>>();
    private Handler handler = new Handler();

    public StickerInAppBilling(Context context) {
        this.applicationContext = context.getApplicationContext();
        String base64PublicKey = null;
        this.helper = new IabHelper(this.applicationContext, base64PublicKey);
        // The callback stores the final state before completing queued futures, so anything those
        // futures trigger sees SUCCESS or FAIL rather than STARTING.
        this.helper.startSetup(result -> {
            if (!result.isSuccess()) {
                state = State.FAIL;
                for (Completer<IabHelper> getter : pendingGetIabHelpers) {
                    getter.completeError(new IllegalStateException("not supported"));
                }
            }
            else {
                state = State.SUCCESS;
                for (Completer<IabHelper> getter : pendingGetIabHelpers) {
                    getter.complete(helper);
                }
            }
            pendingGetIabHelpers.clear();
        });
    }

    /**
     * Completes with true once setup succeeded; any error, including failed setup or disposal,
     * maps to false, so the future does not fail.
     */
    public IFuture<Boolean> checkInAppBillingSupport() {
        return getIabHelper().map(iah -> iah != null).mapError(Exception.class, e -> false);
    }

    /**
     * FAIL has no case of its own and reaches the default branch, giving the same "not supported"
     * error as the setup callback.
     */
    private IFuture<IabHelper> getIabHelper() {
        switch (state) {
            case STARTING:
                Completer<IabHelper> getter = Futures.createCompleter();
                pendingGetIabHelpers.add(getter);
                return getter.getFuture();
            case SUCCESS:
                return Futures.value(helper);
            case DISPOSED:
                return Futures.error(new IabHelperDisposedException());
            default:
                return Futures.error(new IllegalStateException("not supported"));
        }
    }

    /**
     * The developer payload is produced before the helper is ready and is JSON-encoded into the
     * purchase request, which lets later recovery read the receiver uid back from the purchase.
     */
    public IFuture<Void> launchPurchaseFlow(Activity activity, StickerItemDto stickerItemDto) {
        DeveloperPayload developerPayload = NemoManagers.purchaseManager.startPurchasingViaGooglePlay(stickerItemDto.getProductId());
        String sku = stickerItemDto.getProductId();
        String payload = SimpleJsonMapper.getInstance().encode(developerPayload);
        String to = developerPayload.getReceiverUid();

        // On success the signed purchase JSON and its signature go to the server with retry count
        // 0. Any other result, including a user cancel, broadcasts a cancel for this SKU and
        // receiver.
        return getIabHelper().consume(iabHelper -> iabHelper.launchPurchaseFlow(activity, sku, 0, (IabResult result, Purchase info) -> {
            if (result.isSuccess()) {
                doRpcPurchase(info.getOriginalJson(), info.getSignature(), Arrays.asList(sku), Arrays.asList(to), 0);
            }
            else {
                // -1005: purchase cancelled by the user
                if (result.getResponse() == -1005) {
                    debugLogger.debug("user cancel google play purchase:" + sku);
                }
                else {
                    debugLogger.debug("google play purchase failed, " + result.getMessage() + ", abort:" + sku);
                }
                NemoManagers.broadcastService.broadcastStickerPurchaseCanceled(Arrays.asList(sku), Arrays.asList(to));
            }
        }, payload)).consumeError(IabHelperDisposedException.class, e -> debugLogger.warn("iabHelper disposed, skip launchPurchaseFlow"));
    }

    /**
     * Queries the full Google Play inventory off the main thread and posts every purchase to the
     * server, starting at retry count 2 so each purchase gets at most two attempts.
     */
    public IFuture<Integer> tryRecoverAllPurchaseFromGoogleInventory() {
        return
            getIabHelper()
                    .flatMap(iabHelper1 -> Futures.async(() -> iabHelper1.queryInventory(false, null)))
                    .map(Inventory::getAllPurchases)
                    .flatMap(allPurchases -> {
                        // One future per purchase, so an empty inventory gives an empty wait, and
                        // the result is the size of whatever list the wait yields.
                        List<IFuture<Void>> futures = new ArrayList<>();
                        for (Purchase purchase : allPurchases) {
                            futures.add(
                                doRpcPurchase(
                                    purchase.getOriginalJson(),
                                    purchase.getSignature(),
                                    Arrays.asList(purchase.getSku()),
                                    Arrays.asList(extractToFieldInPayload(purchase.getDeveloperPayload())), 2));
                        }
                        return Futures.wait(futures.toArray(new IFuture[0])).map(List::size);
                    }).consumeError(IabHelperDisposedException.class, e -> debugLogger.warn("iabHelper disposed, return no purchase in google play"));
    }

    /**
     * Compares Google Play with the server flag for one sticker. It acts only when the item can be
     * bought, has a product id, is purchased in Google Play and is not marked purchased on the
     * server.
     */
    public void tryRecoverPurchasedStickerItem(final StickerItemDto stickerItemDto) {
        if (stickerItemDto.isCanBuy() && !StringUtils.isBlank(stickerItemDto.getProductId())) {
            findPurchaseInGooglePlay(stickerItemDto)
                .flatMap(maybePurchase -> {
                    if (maybePurchase == null) {
                        debugLogger.debug("no purchase " + stickerItemDto.getProductId() + " in google play, skip recovery");
                        return Futures.value(null);
                    }
                    else if (maybePurchase.getPurchaseState() != 0) {   // 0 == purchased
                        debugLogger.warn("google purchase state for " + stickerItemDto.getProductId() + " is not purchase, skip recovery. actual state:" + maybePurchase.getPurchaseState());
                        return Futures.value(null);
                    }
                    else {
                        if (stickerItemDto.isPurchased()) {
                            debugLogger.debug("purchase state consistent between google play and nemo server. no recovery required:" + stickerItemDto.getProductId());
                            return Futures.value(null);
                        }
                        else {
                            debugLogger.info("lost purchase detected: " +
                                stickerItemDto.getProductId() + " in google play, starting recovery in nemo server");
                            return doRpcPurchase(
                                maybePurchase.getOriginalJson(),
                                maybePurchase.getSignature(),
                                Arrays.asList(maybePurchase.getSku()),
                                Arrays.asList(extractToFieldInPayload(maybePurchase.getDeveloperPayload())), 0);
                        }
                    }
                }).consumeError(Exception.class, e -> debugLogger.error("Could not reach google play v3 for recovery, abort", e));
        }
    }

    /**
     * Completes with null either when the inventory has no purchase for the product id or when the
     * helper is disposed; other errors still fail the future.
     */
    private IFuture<Purchase> findPurchaseInGooglePlay(StickerItemDto stickerItemDto) {
        return getIabHelper()
                .flatMap(iabHelper1 -> {
                    return Futures.async(() -> iabHelper1.queryInventory(false, null));
                })
                .map(inventory -> inventory.getPurchase(stickerItemDto.getProductId()))
                .mapError(
                    IabHelperDisposedException.class, e -> {
                        debugLogger.warn("iabHelper disposed, return no purchase in google play");
                        return null;
                    });
    }

    /**
     * Returns the receiver uid recorded in the purchase payload. Decoding failures are logged and
     * swallowed, and a missing payload or blank uid also gives an empty string, so callers always
     * get a non-null value.
     */
    private String extractToFieldInPayload(String developerPayload) {
        DeveloperPayload payload = null;
        try {
            payload = SimpleJsonMapper.getInstance().decode(developerPayload, DeveloperPayload.class);
        } catch (IOException e) {
            debugLogger.error("could not decode developer payload, ignore.", e);
        }
        return payload != null ? (StringUtils.isBlank(payload.getReceiverUid()) ? "" : payload.getReceiverUid()) : "";
    }

    /**
     * Sends one signed Google Play purchase to the server and completes once the results are
     * handled. Network failures (AsyncException) are retried; domain errors, including signature
     * rejections, fail the returned future without a retry.
     */
    private IFuture<Void> doRpcPurchase(final String signedData, final String signature,
                                                  final List<String> productIds, final List<String> tos, final int retries) {
        final Completer<Void> completer = Futures.createCompleter();

        // Broadcast on every attempt, retries included, because each retry calls this method
        // again.
        NemoManagers.broadcastService.broadcastStickerPurchaseRpcStarted(productIds);

        new RpcAsyncTask<Void, Void, List<GooglePlayPurchaseResultDto>>(applicationContext) {

            @Override
            protected List<GooglePlayPurchaseResultDto> doInBackground(Void... params) throws AsyncException, DomainException {
                // The server answers with a list of per-product results, so a single signed
                // purchase may yield several entries, each marked success or not.
                List<GooglePlayPurchaseResultDto> purchaseDtos = NemoManagers.purchaseManager.purchaseViaGooglePlay(
                        NemoManagers.pref.getUid(), signedData, signature);
                return purchaseDtos;
            }

            @Override
            protected void postExecuteFail(AsyncException exception) {
                debugLogger.debug("purchaseViaGooglePlay: AsyncException");
                completer.completeError(exception);
            }

            // Left empty, so completion is driven only by the success and failure callbacks.
            @Override
            protected void postExecute() {
            }

            @Override
            protected void postExecuteFail(DomainException exception) {
                if (exception instanceof InAppBillingSignatureException) {
                    debugLogger.error("purchaseViaGooglePlay", exception);
                }
                completer.completeError(exception);
            }

            @Override
            protected void postExecuteSuccess(List<GooglePlayPurchaseResultDto> purchaseDtos) {
                // Sorts the results by ResultType. Receivers come from each result's own developer
                // payload rather than from the tos argument.
                List<String> successProductIds = new ArrayList<>();
                List<String> successTos = new ArrayList<>();
                List<String> failProductIds = new ArrayList<>();
                List<String> failTos = new ArrayList<>();
                List<GooglePlayPurchaseResultDto> successGooglePlayPurchaseResultDtos = new ArrayList<>();
                for (GooglePlayPurchaseResultDto purchaseDto : purchaseDtos) {
                    debugLogger.debug("purchaseViaGooglePlay: " + purchaseDto);
                    if (purchaseDto.getResultType().equals(ResultType.SUCCESS)) {
                        successGooglePlayPurchaseResultDtos.add(purchaseDto);
                        successProductIds.add(purchaseDto.getProductId());
                        successTos.add(extractToFieldInPayload(purchaseDto.getDeveloperPayload()));
                    } else {
                        failProductIds.add(purchaseDto.getProductId());
                        failTos.add(extractToFieldInPayload(purchaseDto.getDeveloperPayload()));
                    }
                }

                // Notices and the success broadcast fire only when at least one product succeeded;
                // products that were not purchased are only logged, yet the future still completes
                // normally.
                if (successProductIds.size() > 0) {
                    insertNotices(successGooglePlayPurchaseResultDtos);
                    NemoManagers.broadcastService.broadcastStickerPurchaseRpcSuccess(successProductIds, successTos);
                }
                if (failProductIds.size() > 0) {
                    debugLogger.info("rpc returned non purchased products:" + failProductIds + " tos:" + failTos + ", skip process");
                }
                completer.complete(null);
            }
        }.execute();

        // retry on network failure with a growing delay, up to PURCHASE_RPC_RETRY_COUNT_MAX
        return completer.getFuture().flatMapError(AsyncException.class, e -> {
            // After giving up, the future completes with null instead of an error, so callers such
            // as the inventory recovery still finish; only the give-up broadcast signals the
            // failure.
            if (retries >= PURCHASE_RPC_RETRY_COUNT_MAX) {
                NemoManagers.broadcastService.broadcastStickerPurchaseRpcFailedAfterRetries(productIds, tos);
                debugLogger.debug("purchaseStickerViaGooglePlay: give up " + retries + " retries");
                return Futures.value(null);
            }

            // The delay uses the count of the attempt that just failed. Starting from 0, the
            // retries wait 0, 10000 and 20000 ms; the long literal keeps the multiplication in
            // long arithmetic.
            return Futures.delayed(retries * 1000l * PURCHASE_RPC_RETRY_INTERVAL_FACTOR).flatMap(i -> {
                return doRpcPurchase(signedData, signature, productIds, tos, retries + 1);
            });
        });
    }

    /**
     * Looks up the sticker items for the successful products to get their titles for notices; if
     * the lookup fails it only records analytics by product id.
     */
    private void insertNotices(List<GooglePlayPurchaseResultDto> successGooglePlayPurchaseResultDtos) {
        final List<String> successProductIds = new ArrayList<>();
        List<String> successTos = new ArrayList<>();
        List<String> purchaseOrderIds = new ArrayList<>();
        // Checks for SUCCESS again, so the three lists stay the same length and in the same order
        // even if a non-success result is passed in.
        for(GooglePlayPurchaseResultDto purchaseDto : successGooglePlayPurchaseResultDtos) {
            if (purchaseDto.getResultType().equals(ResultType.SUCCESS)) {
                successProductIds.add(purchaseDto.getProductId());
                successTos.add(extractToFieldInPayload(purchaseDto.getDeveloperPayload()));
                purchaseOrderIds.add(purchaseDto.getOrderId());
            }
        }
        new RpcAsyncTask<Void, Void, List<StickerItemDto>>(applicationContext) {

            @Override
            protected List<StickerItemDto> doInBackground(Void... params) throws AsyncException, DomainException {
                List<StickerItemDto> stickerItemDtos = NemoManagers.stickerManager.listStickerItemsByProductIds(applicationContext,
                        NemoManagers.pref.getUid(), successProductIds);
                return stickerItemDtos;
            }

            @Override
            protected void postExecuteFail(AsyncException exception) {
                trackWithProductIds();
            }

            @Override
            protected void postExecute() {
            }

            @Override
            protected void postExecuteFail(DomainException exception) {
                trackWithProductIds();
            }

            @Override
            protected void postExecuteSuccess(List<StickerItemDto> stickerItemDtos) {
                if (!stickerItemDtos.isEmpty()) {
                    for (StickerItemDto stickerItemDto: stickerItemDtos) {
                        AnalyticsServices.getInstance().purchaseSuccessWithStickerItem(stickerItemDto.getCode(), "google_play");
                    }
                    List<PurchasedNotice> purchasedNotices = new ArrayList<>();
                    // Pairs sticker items with order ids and receivers by position, stopping at
                    // the shortest list, so any extra entries on either side get no notice.
                    for (int i = 0; i < stickerItemDtos.size() && i < purchaseOrderIds.size() && i < successTos.size(); i++) {
                        PurchasedNotice purchasedNotice = NemoManagers.noticeManager
                                .insertPurchasedNotice(purchaseOrderIds.get(i), successProductIds.get(i), stickerItemDtos.get(i).getTitle(), successTos.get(i));
                        // Only non-null notices go to the status bar, but the notice view update
                        // is broadcast whenever any items came back.
                        if (purchasedNotice != null) {
                            purchasedNotices.add(purchasedNotice);
                        }
                    }
                    NemoManagers.notifyManager.notifyPurchasedNoticeOnStatusBar(purchasedNotices);
                    NemoManagers.broadcastService.broadcastNoticeViewUpdate();
                }
            }

            // Fallback analytics when titles could not be fetched, tracked by product id only.
            private void trackWithProductIds() {
                for(GooglePlayPurchaseResultDto purchaseDto : successGooglePlayPurchaseResultDtos) {
                    AnalyticsServices.getInstance().purchaseSuccessWithProduct(purchaseDto.getProductId(), "google_play");
                }
            }

        }.execute();

    }

    /**
     * Queued helper futures are dropped without being completed. The state check makes sure
     * dispose runs on the helper only once, so repeat calls just clear the list again.
     */
    public void destroy() {
        pendingGetIabHelpers.clear();
        if (state != State.DISPOSED) {
            state = State.DISPOSED;
            helper.dispose();
        }
    }

    /**
     * Forwards the purchase activity result to the helper only after setup succeeded and before
     * disposal, so results that arrive during setup, after failure or after destroy are dropped.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (state == State.SUCCESS) {
            helper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Moves from STARTING to SUCCESS or FAIL once, when setup reports back; destroy can set
     * DISPOSED from any state.
     */
    enum State {
        STARTING, SUCCESS, FAIL, DISPOSED
    }

    /**
     * Unchecked so it can travel through the futures. Callers catch it by type so that disposal is
     * treated as an expected stop and logged as a warning, not an error.
     */
    static class IabHelperDisposedException extends RuntimeException {
    }
}
