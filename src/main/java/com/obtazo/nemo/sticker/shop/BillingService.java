package com.obtazo.nemo.sticker.shop;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.obtazo.nemo.Constants;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.json.SimpleJsonMapper;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.InAppBillingSignatureException;
import com.obtazo.nemo.model.purchase.DeveloperPayload;
import com.obtazo.nemo.model.purchase.GooglePlayPurchaseResultDto;
import com.obtazo.nemo.model.purchase.ResultType;
import com.obtazo.nemo.model.sticker.StickerItemDto;
import com.obtazo.nemo.notice.PurchasedNotice;
import com.obtazo.nemo.purchase.model.GooglePlayPurchase;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.RpcAsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BillingService extends Service implements ServiceConnection {
    static final Logger debugLogger = Logger.getInstance(BillingService.class);

    /**
     * Highest retryCount that is still run. See retryRpc.
     */
    public static final int PURCHASE_RPC_RETRY_COUNT_MAX = 5;
    /**
     * Seconds of delay per retry count.
     */
    public static final int PURCHASE_RPC_RETRY_INTERVAL_FACTOR = 15;
    private static final long RESTORE_TRANSACTIONS_INTERVAL = 60000; // 1 min
    private static final long BILLING_CHECK_INTERVAL = 86400000; // 1 day

    /**
     * Honoured only on non-production servers. See confirmNotifications.
     */
    public static boolean doNotConfirm = false;

    private static IMarketBillingService mService;

    /**
     * Static, so requests queued by one instance are run by whichever instance connects.
     */
    private static LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
    /**
     * Keyed by the request id that Market returns. Entries are removed in checkResponseCode.
     */
    private static HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

    Handler handler = new Handler();
    /**
     * Per instance and never cleared. Keys are exact payload strings.
     */
    private final Map<String, DeveloperPayload> payloadCacheMap = new HashMap<String, DeveloperPayload>();

    /**
     * Sends a purchase request for the given product to Android Market. If the service is not
     * connected, the request is queued and a connection to MarketBillingService is established.
     * 
     * @return <code>true</code> if the request was executed or queued; <code>false</code> if the
     * request could not be executed because the connection to the service was lost.
     */
    private boolean requestPurchase(String itemId, String itemType, String developerPayload) {
        return new RequestPurchase(itemId, itemType, developerPayload).runRequest();
    }

    /**
     * Requests transaction information for all managed items.
     * 
     * @return <code>true</code> if the request was executed or queued; <code>false</code> if the
     * request could not be executed because the connection to the service was lost.
     */
    private boolean restoreTransactions() {
        return new RestoreTransactions().runRequest();
    }

    /**
     * Compares pairs by index up to the shorter list. Returns true as soon as one local record
     * exists.
     */
    private boolean hasAtLeastOnePurchaseState(final List<String> productIds, final List<String> tos) {
        for (int i = 0; i < productIds.size() && i < tos.size(); i++) {
            GooglePlayPurchase googlePlayPurchase = NemoManagers.purchaseManager.findGooglePlayPurchase(productIds.get(i), tos.get(i));
            if (googlePlayPurchase != null) {
                return true;
            }
        }
        return false;
    }

    public static void retryPurchaseRpc(final Context context, GooglePlayPurchase purchaseState) {
        Intent intent = new Intent("com.obtazo.nemo.shop.RETRY_PURCHASE_RPC");
        intent.setClass(context, BillingService.class);
        intent.putExtra("PURCHASE_STATE", purchaseState);
        context.startService(intent);
    }

    public static void requestPurchase(final Context context, String itemId, String itemType, String developerPayload) {
        Intent intent = new Intent("com.obtazo.nemo.shop.REQUEST_PURCHASE");
        intent.setClass(context, BillingService.class);
        intent.putExtra("ITEM_ID", itemId);
        intent.putExtra("ITEM_TYPE", itemType);
        intent.putExtra("DEVELOPER_PAYLOAD", developerPayload);
        context.startService(intent);
    }

    public static void restoreTransactions(final Context context) {
        // Starts a restore only if more than 60 000 ms have passed since the last stored restore
        // time. Calls within that minute only log.
        long restoreTransactionsTime = NemoManagers.pref.getRestoreTransactionsTime();
        long reRestoreTransactionsInterval = System.currentTimeMillis() - restoreTransactionsTime;
        if (reRestoreTransactionsInterval > RESTORE_TRANSACTIONS_INTERVAL) {
            Intent intent = new Intent("com.obtazo.nemo.shop.RESTORE_TRANSACTIONS");
            intent.setClass(context, BillingService.class);
            context.startService(intent);
        } else {
            debugLogger.debug("restoreTransactions: not execute because " + " time since last restore: " + (reRestoreTransactionsInterval / 1000) + "s");
        }
    }

    public static void checkBillingSupported(final Context context, final String itemType) {
        // Checks each item type at most once every 86 400 000 ms, one day, from the stored check
        // time.
        long checkBillingSupportTime = NemoManagers.pref.getBillingSupportCheckTime(itemType);
        long reCheckBillingSupportInterval = System.currentTimeMillis() - checkBillingSupportTime;
        if (reCheckBillingSupportInterval > BILLING_CHECK_INTERVAL) {
            Intent intent = new Intent("com.obtazo.nemo.shop.CHECK_BILLING_SUPPORT");
            intent.setClass(context, BillingService.class);
            intent.putExtra("ITEM_TYPE", itemType);
            context.startService(intent);
        }
    }

    public void setContext(final Context context) {
        // Lets the class be used as a plain object outside the service lifecycle. A ContextWrapper
        // accepts a base context only once.
        attachBaseContext(context);
    }

    public void unbind() {
        try {
            // Unbinding when not bound throws IllegalArgumentException, which is ignored here.
            unbindService(this);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A sticky restart delivers a null intent. With nothing to handle, this start is stopped.
        if (intent == null) {
            stopSelfResult(startId);
        } else {
            handleCommand(intent, startId);
        }
        // Asks Android to restart the service after it is killed, with a null intent.
        return Service.START_STICKY_COMPATIBILITY;
    }

    /**
     * Binds to the MarketBillingService and returns true if the bind succeeded.
     * 
     * @return true if the bind succeeded; false otherwise.
     */
    private boolean bindToMarketBillingService() {
        try {
            debugLogger.debug("bindService: MarketBillingService");
            // Binds with BIND_AUTO_CREATE. A false return or a SecurityException means no
            // connection is coming. The intent names Google Play's package: an implicit service
            // intent is refused from Android 5 on.
            boolean bindResult = bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);

            if (bindResult) {
                return true;
            }
            debugLogger.warn("bindService: MarketBillingService failed");
        } catch (SecurityException e) {
            debugLogger.error("bindService: MarketBillingService failed", e);
        }
        return false;
    }

    /**
     * Checks if in-app billing is supported.
     * 
     * @param itemType ITEM_TYPE_INAPP or ITEM_TYPE_SUBSCRIPTION.
     * @return true if the request was executed or queued.
     */
    private boolean checkBillingSupported(String itemType) {
        return new CheckBillingSupported(itemType).runRequest();
    }

    /**
     * We received a response code from Market for a given request ID.
     * 
     * @param requestId a number previously returned by a call to {@link #requestPurchase} or
     * {@link #restoreTransactions}.
     * @param responseCode the response code as a {@link Consts.ResponseCode}.
     */
    private void checkResponseCode(long requestId, Consts.ResponseCode responseCode) {
        // Each request id is answered once. The entry is removed even when no request is found, so
        // a duplicate RESPONSE_CODE does nothing.
        BillingRequest request = mSentRequests.get(requestId);
        if (request != null) {
            debugLogger.debug("RESPONSE_CODE: requestId:" + requestId + " " + request.getClass().getSimpleName() + " responseCode:" + responseCode);
            request.responseCodeReceived(responseCode);
        }
        mSentRequests.remove(requestId);
    }

    /**
     * Deletes the locally recorded purchases for the given products and acknowledges the purchase
     * state changes for a set of notifications to MarketBillingService.
     * 
     * @param startId an identifier for the invocation instance of this service.
     * @param notifyIds a list of opaque identifier associated with each purchase state change
     * @param productIds the products whose purchases are confirmed
     * @param tos the receivers of the purchases
     */
    private boolean confirmNotifications(final int startId, List<String> notifyIds, final List<String> productIds, final List<String> tos) {
        NemoManagers.purchaseManager.deleteGooglePlayPurchases(productIds, tos);
        if (doNotConfirm && !Constants.SERVER_TYPE.isProduction()) {
            // Debug switch: leave the notifications unconfirmed on non-production servers.
            return true;
        } else { // For production build this else clause is always executed
            // Only logs. Pairs are matched by index up to the shorter list.
            for (int i = 0; i < productIds.size() && i < tos.size(); i++) {
                debugLogger.debug("confirm: " + productIds.get(i) + " " + tos.get(i));
            }
            return new ConfirmNotifications(startId, notifyIds.toArray(new String[notifyIds.size()])).runRequest();
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Clients do not bind to this service. It is driven only by start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        unbind();
        mService = null;
        super.onDestroy();
    }

    /**
     * This is called when we are connected to the MarketBillingService. This runs through each
     * request in the pending queue and executes it.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        debugLogger.debug("onServiceConnected");
        // Pending requests are run only after mService is set.
        mService = IMarketBillingService.Stub.asInterface(service);
        runPendingRequests();
    }

    /**
     * The Android system calls this method when the MarketBillingService has been unexpectedly
     * disconnected.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        debugLogger.debug("onServiceDisconnected");
        // Requests made from now on trigger a new bind through runRequest.
        mService = null;
    }

    /**
     * Parsed payloads are cached by their exact string for the life of this instance and are never
     * evicted. A decode failure is not cached, so the same string is parsed again each time. A
     * failure or a blank receiver gives "".
     */
    private String getToFromPayload(final String payloadString) {
        DeveloperPayload payload = null;
        if (payloadCacheMap.containsKey(payloadString)) {
            payload = payloadCacheMap.get(payloadString);
        } else {
            try {
                payload = SimpleJsonMapper.getInstance().decode(payloadString, DeveloperPayload.class);
                payloadCacheMap.put(payloadString, payload);
            } catch (IOException e) {
            }
        }
        debugLogger.debug("payload:" + payload);
        if (payload != null) {
            return StringUtils.isBlank(payload.getReceiverUid()) ? "" : payload.getReceiverUid();
        }
        return "";
    }

    private boolean getPurchaseInformation(int startId, String[] notifyIds) {
        return new GetPurchaseInformation(startId, notifyIds).runRequest();
    }

    public void handleCommand(final Intent intent, final int startId) {
        String action = intent.getAction();
        if ("com.obtazo.nemo.shop.GET_PURCHASE_INFORMATION".equals(action)) {
            String notifyId = intent.getStringExtra("notification_id");
            debugLogger.debug("GET_PURCHASE_INFORMATION: " + notifyId);
            getPurchaseInformation(startId, new String[] { notifyId });
        } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
            debugLogger.debug("PURCHASE_STATE_CHANGED: " + signedData);
            purchaseStateChanged(startId, signedData, signature);
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            // A missing id gives -1, which never matches an entry because only non-negative ids
            // are stored.
            long requestId = intent.getLongExtra("request_id", -1);
            // A missing code is treated as RESULT_ERROR.
            int responseCodeIndex = intent.getIntExtra("response_code", Consts.ResponseCode.RESULT_ERROR.ordinal());
            Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(responseCodeIndex);
            checkResponseCode(requestId, responseCode);
        } else if ("com.obtazo.nemo.shop.RESTORE_TRANSACTIONS".equals(action)) {
            debugLogger.debug("RESTORE_TRANSACTIONS");
            restoreTransactions();
        } else if ("com.obtazo.nemo.shop.CHECK_BILLING_SUPPORT".equals(action)) {
            String itemType = intent.getStringExtra("ITEM_TYPE");
            debugLogger.debug("CHECK_BILLING_SUPPORT: " + itemType);
            checkBillingSupported(itemType);
        } else if ("com.obtazo.nemo.shop.REQUEST_PURCHASE".equals(action)) {
            String itemType = intent.getStringExtra("ITEM_TYPE");
            String itemId = intent.getStringExtra("ITEM_ID");
            String developerPayload = intent.getStringExtra("DEVELOPER_PAYLOAD");
            debugLogger.debug("REQUEST_PURCHASE: " + itemType + " " + itemId + " " + developerPayload);
            requestPurchase(itemId, itemType, developerPayload);
        } else if ("com.obtazo.nemo.shop.RETRY_PURCHASE_RPC".equals(action)) {
            // A retry started this way begins again at retryCount 0. It gets the full retry budget
            // and passes true as the first-attempt argument. A missing extra makes purchaseState
            // null and the next line throws.
            GooglePlayPurchase purchaseState = (GooglePlayPurchase) intent.getSerializableExtra("PURCHASE_STATE");
            debugLogger.debug("RETRY_PURCHASE_RPC: " + purchaseState);
            doRpcPurchase(startId, purchaseState.getSignedData(), purchaseState.getSignature(), Arrays.asList(purchaseState.getProductId()),
                    Arrays.asList(purchaseState.getTo()), Arrays.asList(purchaseState.getNotifyId()), 0);
        }
    }

    public class RestoreTransactions extends BillingRequest {
        long mNonce;

        public RestoreTransactions() {
            // RESTORE_TRANSACTIONS is not associated with a specific product so there is no startId
            // here.
            super(-1);
        }

        @Override
        protected long run() throws RemoteException {
            // A new nonce on every run. onRemoteException removes it again if the send fails.
            mNonce = Security.generateNonce();
            Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
            request.putLong("NONCE", mNonce);
            debugLogger.debug(getClass().getSimpleName() + " request:" + request);
            Bundle response = mService.sendBillingRequest(request);
            logResponseCode(getClass().getSimpleName(), response);
            // Stored only after sendBillingRequest returns. A RemoteException skips it, so the
            // next restoreTransactions(Context) is not throttled.
            NemoManagers.pref.setRestoreTransactionsTime();
            return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        @Override
        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
            // Do nothing.
        }

        @Override
        protected void onRemoteException(RemoteException e) {
            super.onRemoteException(e);
            // The nonce generated in run() is removed because no signed response will come back to
            // use it.
            Security.removeNonce(mNonce);
        }
    }

    /**
     * Requests the purchase of a product from Android Market.
     */
    public class RequestPurchase extends BillingRequest {
        public final String mProductId;
        public final String mDeveloperPayload;
        public final String mProductType;

        @Deprecated
        public RequestPurchase(String itemId) {
            this(itemId, null, null);
        }

        @Deprecated
        public RequestPurchase(String itemId, String developerPayload) {
            this(itemId, null, developerPayload);
        }

        public RequestPurchase(String itemId, String itemType, String developerPayload) {
            // This object is never created as a side effect of starting this service so we pass -1
            // as the startId to indicate that we should not stop this service after executing this
            // request.
            super(-1);
            mProductId = itemId;
            mDeveloperPayload = developerPayload;
            mProductType = itemType;
        }

        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
            request.putString("ITEM_ID", mProductId);
            request.putString("ITEM_TYPE", mProductType);

            // A blank payload is left out of the request entirely.
            if (!StringUtils.isBlank(mDeveloperPayload)) {
                request.putString("DEVELOPER_PAYLOAD", mDeveloperPayload);
            }
            debugLogger.debug(getClass().getSimpleName() + " request:" + request);

            Bundle response = mService.sendBillingRequest(request);
            logResponseCode(getClass().getSimpleName(), response);
            PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
            // Without a purchase intent the invalid id is returned, so responseCodeReceived never
            // runs for this request. The local record is not removed here.
            if (pendingIntent == null) {
                debugLogger.warn("pendingIntent is null");
                return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
            } else {
                Intent intent = new Intent();
                ResponseHandler.buyPageIntentResponse(pendingIntent, intent);
                return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
            }
        }

        @Override
        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
            // Any code other than RESULT_OK removes the local record for this product and receiver
            // and broadcasts a cancel.
            if (!Consts.ResponseCode.RESULT_OK.equals(responseCode)) {
                NemoManagers.purchaseManager.deleteGooglePlayPurchase(mProductId, getToFromPayload(mDeveloperPayload));
                NemoManagers.broadcastService.broadcastStickerPurchaseCanceled(Arrays.asList(mProductId), Arrays.asList(getToFromPayload(mDeveloperPayload)));
            }
        }

        @Override
        public String toString() {
            return "RequestPurchase [mProductId=" + mProductId + ", mDeveloperPayload=" + mDeveloperPayload + ", mProductType=" + mProductType + "]";
        }
    }

    /**
     * Requests the purchase information for the specified notification.
     */
    class GetPurchaseInformation extends BillingRequest {
        long mNonce;
        final String[] mNotifyIds;

        public GetPurchaseInformation(int startId, String[] notifyIds) {
            // A real startId lets runPendingRequests stop the service once this request has run.
            super(startId);
            mNotifyIds = notifyIds;
        }

        @Override
        protected long run() throws RemoteException {
            mNonce = Security.generateNonce();

            Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
            request.putLong("NONCE", mNonce);
            request.putStringArray("NOTIFY_IDS", mNotifyIds);
            debugLogger.debug(getClass().getSimpleName() + " request:[" + StringUtils.join(mNotifyIds, ',') + "]");

            Bundle response = mService.sendBillingRequest(request);
            logResponseCode(getClass().getSimpleName(), response);
            return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        @Override
        protected void onRemoteException(RemoteException e) {
            super.onRemoteException(e);
            Security.removeNonce(mNonce);
        }
    }

    /**
     * Confirms receipt of a purchase state change. Each {@code notifyId} is an opaque identifier
     * that came from a PURCHASE_STATE_CHANGED message from Android Market.
     */
    class ConfirmNotifications extends BillingRequest {
        final String[] mNotifyIds;

        public ConfirmNotifications(int startId, String[] notifyIds) {
            super(startId);
            mNotifyIds = notifyIds;
        }

        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
            request.putStringArray("NOTIFY_IDS", mNotifyIds);
            debugLogger.debug(getClass().getSimpleName() + " request:" + request);
            Bundle response = mService.sendBillingRequest(request);
            logResponseCode(getClass().getSimpleName(), response);
            return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }
    }

    /**
     * Checks if in-app billing is supported for an item type and stores the result in the
     * preferences.
     */
    class CheckBillingSupported extends BillingRequest {
        public String mProductType = null;

        @Deprecated
        public CheckBillingSupported() {
            super(-1);
        }

        public CheckBillingSupported(String itemType) {
            // This object is never created as a side effect of starting this service so we pass -1
            // as the startId to indicate that we should not stop this service after executing this
            // request.
            super(-1);
            mProductType = itemType;
        }

        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
            // With a null type, ITEM_TYPE is left out of the request.
            if (mProductType != null) {
                request.putString("ITEM_TYPE", mProductType);
            }
            debugLogger.debug(getClass().getSimpleName() + " request:" + request);

            Bundle response = mService.sendBillingRequest(request);
            logResponseCode(getClass().getSimpleName(), response);
            // A response code of 0 is stored as supported for this item type. A null mProductType
            // is passed to the preferences as is.
            NemoManagers.pref.setBillingSupport(mProductType, (response.getInt("RESPONSE_CODE") == 0));
            // No request id is returned, so no RESPONSE_CODE is ever matched to this request.
            return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
        }
    }

    /**
     * Tracks the successful purchases and inserts a purchased notice for each of them.
     */
    public void insertNotices(List<GooglePlayPurchaseResultDto> purchasedResult) {
        // The three lists stay aligned by index and hold only SUCCESS results.
        final List<String> purchasedProductIds = new ArrayList<String>();
        final List<String> purchaseTos = new ArrayList<String>();
        final List<String> purchaseOrderIds = new ArrayList<String>();
        for (GooglePlayPurchaseResultDto purchaseResult : purchasedResult) {
            if (purchaseResult.getResultType().equals(ResultType.SUCCESS)) {
                purchasedProductIds.add(purchaseResult.getProductId());
                purchaseTos.add(getToFromPayload(purchaseResult.getDeveloperPayload()));
                purchaseOrderIds.add(purchaseResult.getOrderId());
            }
        }
        new RpcAsyncTask<Void, Void, List<StickerItemDto>>(this) {
            @Override
            protected List<StickerItemDto> doInBackground(Void... params) throws AsyncException, DomainException {
                return NemoManagers.stickerManager.listStickerItemsByProductIds(BillingService.this, NemoManagers.pref.getUid(), purchasedProductIds);
            }

            @Override
            protected void postExecute() {
            }

            @Override
            protected void postExecuteFail(AsyncException exception) {
                trackWithProductIds();
            }

            @Override
            protected void postExecuteFail(DomainException exception) {
                trackWithProductIds();
            }

            @Override
            protected void postExecuteSuccess(List<StickerItemDto> result) {
                // An empty result sends no analytics and creates no notice.
                if (!result.isEmpty()) {
                    for (StickerItemDto item : result) {
                        AnalyticsServices.getInstance().purchaseSuccessWithStickerItem(item.getCode(), "google_play");
                    }
                    List<PurchasedNotice> notices = new ArrayList<PurchasedNotice>();
                    // Pairs the i-th sticker item with the i-th successful order by index. This
                    // relies on the server returning the items in the same order as
                    // purchasedProductIds. The loop stops at the shortest list, so extra entries
                    // on any side get no notice.
                    for (int i = 0; i < result.size() && i < purchaseOrderIds.size() && i < purchaseTos.size(); i++) {
                        PurchasedNotice purchasedNotice = NemoManagers.noticeManager.insertPurchasedNotice(purchaseOrderIds.get(i), purchasedProductIds.get(i), result.get(i)
                                .getTitle(), purchaseTos.get(i));
                        if (purchasedNotice != null) {
                            notices.add(purchasedNotice);
                        }
                    }
                    NemoManagers.notifyManager.notifyPurchasedNoticeOnStatusBar(notices);
                    NemoManagers.broadcastService.broadcastNoticeViewUpdate();
                }
            }

            // Unlike the success path, this tracks every result passed in, including the ones that
            // did not succeed.
            private void trackWithProductIds() {
                for (GooglePlayPurchaseResultDto result : purchasedResult) {
                    AnalyticsServices.getInstance().purchaseSuccessWithProduct(result.getProductId(), "google_play");
                }
            }
        }.execute();
    }

    /**
     * Base class for all Market requests.
     * 
     * Each subclass implements the run() method, which sends the request to the
     * MarketBillingService, and may override responseCodeReceived() to act on the response code
     * that Market sends back later.
     */
    abstract class BillingRequest {
        private final int mStartId;
        protected long mRequestId;

        /**
         * @param startId an identifier for the invocation instance of this request's service. See
         * {@link ConfirmNotifications} for details.
         */
        public BillingRequest(int startId) {
            mStartId = startId;
        }

        public int getStartId() {
            return mStartId;
        }

        /**
         * Logs the response from Android Market.
         * 
         * @param response the response bundle received from Market.
         */
        protected void logResponseCode(String clazz, Bundle response) {
            // A missing RESPONSE_CODE reads as 0 through getInt.
            Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(response.getInt("RESPONSE_CODE"));
            long requestId = response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
            debugLogger.debug(clazz + " response:" + responseCode + " requestId:" + requestId);
        }

        /**
         * Creates a bundle with the given method name and key/value pairs.
         * 
         * @param method the market billing method to call.
         */
        protected Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString("BILLING_REQUEST", method);
            // Every request is sent with API_VERSION 2.
            request.putInt("API_VERSION", 2);
            request.putString("PACKAGE_NAME", getPackageName());
            return request;
        }

        /**
         * Called when a remote exception occurs while trying to execute the {@link #run()} method.
         * The default implementation logs the exception and drops the service connection.
         * 
         * @param e the exception thrown from {@link #run()}.
         */
        protected void onRemoteException(RemoteException e) {
            debugLogger.error("onRemoteException", e);
            mService = null;
        }

        /**
         * Called when the response code for this request has been received. The default
         * implementation does nothing.
         * 
         * @param responseCode the response code received from Market for this request.
         */
        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
        }

        /**
         * Executes the request.
         * 
         * Subclasses should return the request ID received from Google Play Service so that the
         * response code can be matched via {@link BillingService#checkResponseCode}.
         * 
         * @return the request ID associated with the request or
         * {@link Consts#BILLING_RESPONSE_INVALID_REQUEST_ID} if the request did not generate a
         * request ID.
         * @throws RemoteException
         */
        protected abstract long run() throws RemoteException;

        /**
         * Runs the request if it is connected to the service. If the request is not connected, then
         * it returns false.
         * 
         * @return true if the request was executed.
         */
        public boolean runIfConnected() {
            // mService is static, so every instance shares one connection. It is null before
            // onServiceConnected and after a disconnect or remote failure.
            if (mService != null) {
                try {
                    mRequestId = run();
                    // Only non-negative ids are tracked for RESPONSE_CODE. A request that returns
                    // the invalid id still counts as executed, but responseCodeReceived is never
                    // called for it.
                    if (mRequestId >= 0) {
                        mSentRequests.put(mRequestId, this);
                    }
                    return true;
                } catch (RemoteException e) {
                    onRemoteException(e);
                }
            }
            return false;
        }

        /**
         * Runs the request. If the service is not connected, then it tries to connect to it.
         * 
         * @return true if the request was executed or if it was added to the queue to be run when
         * the service connects..
         */
        public boolean runRequest() {
            if (runIfConnected()) {
                return true;
            }
            // The request is queued only when the bind succeeds. The queue is static and is
            // drained in onServiceConnected.
            if (bindToMarketBillingService()) {
                // The request has been queued. Nothing more to do for now.
                mPendingRequests.add(this);
                return true;
            }
            return false;
        }
    }

    /**
     * Handles a purchase state change sent by Android Market.
     */
    private void purchaseStateChanged(final int startId, final String signedData, final String signature) {
        ArrayList<Security.VerifiedPurchase> purchases;
        purchases = Security.decodePurchaseList(signedData);
        // A null list makes this return without confirming anything, so the notifications are left
        // unconfirmed.
        if (purchases == null) {
            return;
        }
        final List<String> purchasedProductIds = new ArrayList<String>();
        final List<String> purchaseTos = new ArrayList<String>();
        final List<String> purchaseNotifyIds = new ArrayList<String>();

        final List<String> notPurchasedProductIds = new ArrayList<String>();
        final List<String> notPurchasedTos = new ArrayList<String>();
        final List<String> notPurchasedNotifyIds = new ArrayList<String>();
        // Each VerifiedPurchase goes into exactly one of the two groups. The three lists of each
        // group stay aligned by index.
        for (Security.VerifiedPurchase vp : purchases) {
            debugLogger.debug(vp.toString());
            if (vp.purchaseState.equals(Consts.PurchaseState.PURCHASED)) {
                purchasedProductIds.add(vp.productId);
                purchaseTos.add(getToFromPayload(vp.developerPayload));
                purchaseNotifyIds.add(vp.notificationId);
            } else {
                notPurchasedProductIds.add(vp.productId);
                notPurchasedTos.add(getToFromPayload(vp.developerPayload));
                notPurchasedNotifyIds.add(vp.notificationId);
            }
        }
        // Runs before the RPC, so timed-out waiting records are removed even when the server call
        // later fails.
        deleteUnfinishedPurchases(purchases);
        // A non-empty purchased group starts the server RPC. A non-empty other group is confirmed
        // at once and broadcast as canceled.
        if (purchasedProductIds.size() > 0) {
            doRpcPurchase(startId, signedData, signature, purchasedProductIds, purchaseTos, purchaseNotifyIds, 0);
            NemoManagers.broadcastService.broadcastStickerPurchaseRpcStarted(purchasedProductIds);
        }
        if (notPurchasedProductIds.size() > 0) {
            confirmNotifications(startId, notPurchasedNotifyIds, notPurchasedProductIds, notPurchasedTos);
            NemoManagers.broadcastService.broadcastStickerPurchaseCanceled(notPurchasedProductIds, notPurchasedTos);
        }
    }

    /**
     * Deletes a local purchase only when it is still waiting, has timed out, and no
     * product/receiver pair in this notification matches it. A matching record is kept because the
     * current notification will finish it.
     */
    private void deleteUnfinishedPurchases(ArrayList<Security.VerifiedPurchase> purchases) {
        final List<GooglePlayPurchase> googlePlayPurchases = NemoManagers.purchaseManager.listAllGooglePlayPurchases();
        for (GooglePlayPurchase googlePlayPurchase : googlePlayPurchases) {
            PurchasePhase phase = PurchasePhase.create(googlePlayPurchase);
            if (!phase.isWaitingPurchase()) {
                continue;
            }
            if (!phase.isPurchaseTimeout()) {
                continue;
            }
            boolean deletePurchase = true;
            for (Security.VerifiedPurchase vp : purchases) {
                 // The receiver is compared as derived by getToFromPayload, so a payload that
                 // fails to decode matches only a record whose receiver is "".
                 if (googlePlayPurchase.getProductId().equals(vp.productId) && googlePlayPurchase.getTo().equals(getToFromPayload(vp.developerPayload))) {
                     deletePurchase = false;
                     break;
                 }
            }
            if (deletePurchase) {
                NemoManagers.purchaseManager.deleteGooglePlayPurchase(googlePlayPurchase.getProductId(), googlePlayPurchase.getTo());
                NemoManagers.broadcastService.broadcastStickerPurchaseCanceled(Arrays.asList(googlePlayPurchase.getProductId()), Arrays.asList(googlePlayPurchase.getTo()));
            }
        }
    }

    /**
     * Runs queued requests in FIFO order. A request is removed only after it has run. On the first
     * failure the queue is kept, a new bind is attempted and the loop stops. The service is
     * stopped with the largest startId seen, and only once the queue is empty. Requests with
     * startId -1 never cause a stop.
     */
    private void runPendingRequests() {
        int maxStartId = -1;
        for (;;) {
            BillingRequest request = mPendingRequests.peek();
            if (request == null) {
                if (maxStartId >= 0) {
                    debugLogger.debug("stopping service, startId: " + maxStartId);
                    // stopSelf(int) ends the service only if maxStartId is the most recent start
                    // id. A start delivered since then keeps it running.
                    stopSelf(maxStartId);
                }
                break;
            }
            if (request.runIfConnected()) {
                mPendingRequests.remove();
                if (maxStartId < request.getStartId()) {
                    maxStartId = request.getStartId();
                }
            } else {
                bindToMarketBillingService();
                break;
            }
        }
    }

    /**
     * Sends the signed data to the server through the purchase manager. Only the first attempt
     * passes true for the last argument, so retries scheduled by retryRpc pass false. Success and
     * failure are reported on the posting thread, where this task calls back.
     */
    private void doRpcPurchase(final int startId, final String signedData, final String signature, final List<String> productIds, final List<String> tos, final List<String> notifyIds, final int retryCount) {
        new RpcAsyncTask<Void, Void, List<GooglePlayPurchaseResultDto>>(this) {
            @Override
            protected List<GooglePlayPurchaseResultDto> doInBackground(Void... params) throws AsyncException, DomainException {
                return NemoManagers.purchaseManager.purchase(NemoManagers.pref.getUid(), productIds, tos, signedData, signature, notifyIds, retryCount == 0);
            }

            @Override
            protected void postExecute() {
            }

            @Override
            protected void postExecuteFail(AsyncException exception) {
                debugLogger.debug("purchaseViaGooglePlay: AsyncException");
                retryRpc(startId, signedData, signature, productIds, tos, notifyIds, retryCount);
            }

            // A domain failure is not retried and nothing is confirmed here. The notifications
            // stay pending and the local records are kept.
            @Override
            protected void postExecuteFail(DomainException exception) {
                if (exception instanceof InAppBillingSignatureException) {
                    debugLogger.error("purchaseViaGooglePlay", exception);
                }
            }

            @Override
            protected void postExecuteSuccess(List<GooglePlayPurchaseResultDto> result) {
                final List<String> purchasedProductIds = new ArrayList<String>();
                final List<String> purchaseTos = new ArrayList<String>();
                final List<String> purchaseNotifyIds = new ArrayList<String>();

                final List<String> notPurchasedProductIds = new ArrayList<String>();
                final List<String> notPurchasedTos = new ArrayList<String>();
                final List<String> notPurchasedNotifyIds = new ArrayList<String>();
                final List<GooglePlayPurchaseResultDto> purchasedResult = new ArrayList<GooglePlayPurchaseResultDto>();
                for (GooglePlayPurchaseResultDto purchaseResult : result) {
                    debugLogger.debug("purchaseViaGooglePlay: " + purchaseResult);
                    if (purchaseResult.getResultType().equals(ResultType.SUCCESS)) {
                        purchasedResult.add(purchaseResult);
                        purchasedProductIds.add(purchaseResult.getProductId());
                        purchaseTos.add(getToFromPayload(purchaseResult.getDeveloperPayload()));
                        purchaseNotifyIds.add(purchaseResult.getNotificationId());
                    } else {
                        notPurchasedProductIds.add(purchaseResult.getProductId());
                        notPurchasedTos.add(getToFromPayload(purchaseResult.getDeveloperPayload()));
                        notPurchasedNotifyIds.add(purchaseResult.getNotificationId());
                    }
                }
                // Notices are inserted before confirmNotifications deletes the local records. The
                // broadcast passes the full productIds and tos of this batch, not only the
                // successful entries.
                if (purchasedProductIds.size() > 0) {
                    insertNotices(purchasedResult);
                    confirmNotifications(startId, purchaseNotifyIds, purchasedProductIds, purchaseTos);
                    NemoManagers.broadcastService.broadcastStickerPurchaseRpcSuccess(productIds, tos);
                }
                // Failed results are confirmed too, so they are not delivered again. Their local
                // records are deleted as part of that.
                if (notPurchasedProductIds.size() > 0) {
                    confirmNotifications(startId, notPurchasedNotifyIds, notPurchasedProductIds, notPurchasedTos);
                }
            }
        }.execute();
    }

    /**
     * Schedules another doRpcPurchase after a transport failure, but only while a local record
     * still exists for at least one product/receiver pair. With a maximum of 5, the task runs with
     * retryCount 0 through 5, which is six attempts in all. The delay before the next attempt is
     * retryCount * 15 s, so the gaps are 0, 15, 30, 45 and 60 s.
     */
    private void retryRpc(final int startId, final String signedData, final String signature, final List<String> productIds, final List<String> tos, final List<String> notifyIds, final int retryCount) {
        if (hasAtLeastOnePurchaseState(productIds, tos)) {
            if (retryCount < PURCHASE_RPC_RETRY_COUNT_MAX) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again when the runnable fires, because the records may have been
                        // deleted during the delay, for example by confirmNotifications or a
                        // cancel.
                        if (hasAtLeastOnePurchaseState(productIds, tos)) {
                            doRpcPurchase(startId, signedData, signature, productIds, tos, notifyIds, retryCount + 1);
                        }
                    }
                }, retryCount * PURCHASE_RPC_RETRY_INTERVAL_FACTOR * 1000);
            } else {
                // Reached only when records still exist after the attempt with retryCount 5 has
                // failed. When no record is left, the method stops silently.
                NemoManagers.broadcastService.broadcastStickerPurchaseRpcFailedAfterRetries(productIds, tos);
                debugLogger.debug("purchaseStickerViaGooglePlay: give up " + retryCount + " retries");
            }
        }
    }
}
