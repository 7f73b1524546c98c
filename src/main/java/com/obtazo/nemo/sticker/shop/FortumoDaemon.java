/*
 * Tracks which Fortumo services the device's operator supports, and drives a carrier-billed
 * sticker purchase from the billing callbacks to the server. Support checks run in background
 * AsyncTasks and fill a per-instance cache that isSupportedOperator reads. A billed callback
 * starts PurchaseRpcTask, which sends the purchase through purchaseManager, retries with growing
 * delays on async errors and, on success, records a notice through insertNotice.
 * RestorePurchaseWaitingTask polls the receipt state for a waiting purchase and either cancels it
 * or hands it to PurchaseRpcTask. Each task class keeps at most one registered task per product
 * name in its own static map.
 */
package com.obtazo.nemo.sticker.shop;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.fortumo.android.Fortumo;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.CrittercismService;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.FortumoInvalidPurchaseException;
import com.obtazo.nemo.model.PurchaseDuplicateException;
import com.obtazo.nemo.model.purchase.FortumoCheckReceiptResultDto;
import com.obtazo.nemo.model.sticker.FortumoProductName;
import com.obtazo.nemo.model.sticker.StickerItemDto;
import com.obtazo.nemo.notice.PurchasedNotice;
import com.obtazo.nemo.purchase.model.FortumoPurchase;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.RpcAsyncTask;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;

public class FortumoDaemon {

    private static final Logger logger = Logger.getInstance(FortumoDaemon.class);

    private final Context context;

    /**
     * Cache of support results keyed by service id alone; a key appears only after its background
     * check finishes.
     */
    private final ConcurrentMap<String, Boolean> supportedServiceIds = new ConcurrentHashMap<String, Boolean>();

    public FortumoDaemon(Context context) {
        super();
        this.context = context;
    }

    /**
     * Runs delayed task starts on the main thread, where AsyncTask.execute is meant to be called.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public void checkSupportedOperator(StickerItemDto stickerItemDto) {
        checkSupportedOperator(stickerItemDto.getFortumoServiceId(), stickerItemDto.getFortumoInAppSecret());
    }

    /**
     * Returns at once for blank input or a service id already cached. Otherwise it asks the
     * Fortumo library off the main thread, and onPostExecute stores the result on the main thread.
     */
    public void checkSupportedOperator(final String serviceId, final String inAppSecret) {
        if (StringUtils.isBlank(serviceId) || StringUtils.isBlank(inAppSecret)) {
            return;
        }
        if (supportedServiceIds.containsKey(serviceId)) {
            return;
        }

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return Fortumo.isSupportedOperator(context, serviceId, inAppSecret);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                supportedServiceIds.put(serviceId, result);
            }
        }.execute();
    }

    /**
     * Collapses the list to one check per service id, skipping items with a blank id or secret. If
     * two items share a service id but have different secrets, the later item in the list supplies
     * the secret.
     */
    public void checkSupportedOperators(List<StickerItemDto> dtos) {
       Map<String, String> targetServiceIds = new HashMap<String, String>(); 
       for (StickerItemDto stickerItemDto : dtos) {
           if (StringUtils.isBlank(stickerItemDto.getFortumoServiceId()) || StringUtils.isBlank(stickerItemDto.getFortumoInAppSecret())) {
               continue;
           }
           targetServiceIds.put(stickerItemDto.getFortumoServiceId(), stickerItemDto.getFortumoInAppSecret());
       }
       for (Map.Entry<String, String> entry : targetServiceIds.entrySet()) {
           checkSupportedOperator(entry.getKey(), entry.getValue());
       }
    }

    public boolean isSupportedOperator(StickerItemDto stickerItemDto) {
        return isSupportedOperator(stickerItemDto.getFortumoServiceId(), stickerItemDto.getFortumoInAppSecret());
    }

    /**
     * Reads only the cache and never starts a check: blank input, a service id never checked, or
     * one whose check has not finished all give false.
     */
    public boolean isSupportedOperator(final String serviceId, final String inAppSecret) {
        if (StringUtils.isBlank(serviceId) || StringUtils.isBlank(inAppSecret)) {
            return false;
        }
        Boolean supportedOperator = supportedServiceIds.get(serviceId);
        return supportedOperator != null ? supportedOperator : false;
    }
    
    /**
     * Billing-success callback; hands the codes to PurchaseRpcTask, which sends them to the
     * server.
     */
    public void onBilled(FortumoProductName fortumoProductName, String fortumoUserId, String fortumoPaymentCode) {
        PurchaseRpcTask.start(context, fortumoProductName, fortumoUserId, fortumoPaymentCode);
    }

    /**
     * Failed and not-sent events both cancel the pending purchase; the user id and payment code
     * are not used.
     */
    public void onFailed(FortumoProductName fortumoProductName,
            String fortumoUserId, String fortumoPaymentCode) {
        NemoManagers.purchaseManager.cancelFortumoPurchase(fortumoProductName);
    }

    public void onNotSent(FortumoProductName fortumoProductName,
            String fortumoUserId, String fortumoPaymentCode) {
        NemoManagers.purchaseManager.cancelFortumoPurchase(fortumoProductName);
    }

    /**
     * A pending event only logs; the purchase is left as it is.
     */
    public void onPending(FortumoProductName fortumoProductName,
            String fortumoUserId, String fortumoPaymentCode) {
        logger.info("fortumo event - pending:" + fortumoProductName);
    }

    /**
     * Logs and reports to CrittercismService before throwing, so the report is made even if the
     * caller lets the exception escape.
     */
    public void onUseAlternativeMethod(FortumoProductName fortumoProductName, String fortumoUserId,
            String fortumoPaymentCode) throws FortumoUnexpectedException {
        String msg = "unexpected fortumo event - UseAlternativeMethod:" + fortumoProductName;
        logger.error(msg);

        FortumoUnexpectedException exception = new FortumoUnexpectedException(msg);
        CrittercismService.getInstance().logException(exception);

        throw exception;
    }

    /**
     * Starts a receipt check with no delay and a check count of zero for the purchase's product
     * name.
     */
    public void restorePurchaseWaiting(FortumoPurchase fortumoPurchase) {
        logger.info("restorePurchaseWaiting - " + fortumoPurchase);
        RestorePurchaseWaitingTask.start(context, fortumoPurchase.getFortumoProductName());
    }

    /**
     * Resends the purchase with the user id and payment code that changeToWaitingRpc saved on the
     * record.
     */
    public void retryPurchaseRpc(FortumoPurchase fortumoPurchase) {
        PurchaseRpcTask.start(context, fortumoPurchase.getFortumoProductName(), fortumoPurchase
                .getFortumoUserId(), fortumoPurchase.getFortumoPaymentCode());
    }

    /**
     * Polls the receipt state for one product. FAILED cancels the purchase, and OK starts
     * PurchaseRpcTask with the codes from the receipt. Any other state schedules another check 30
     * seconds later, until the count passes MAX_CHECK_COUNT.
     */
    private static final class RestorePurchaseWaitingTask extends
            RpcAsyncTask<Void, Void, FortumoCheckReceiptResultDto> {

        public static void start(Context context, FortumoProductName fortumoProductName) {
            new RestorePurchaseWaitingTask(context, fortumoProductName, 0, 0).executeDelay();
        }

        /**
         * checkCount starts at 0 and grows by one per undetermined result. Results seen at counts
         * 0 to 20 reschedule, and the one at count 21 cancels, which is the 22nd undetermined
         * result.
         */
        private static final int MAX_CHECK_COUNT = 20;

        /**
         * Shared by all instances; holds the task registered for each product from executeDelay
         * until postExecute removes it.
         */
        private static final ConcurrentHashMap<FortumoProductName, RestorePurchaseWaitingTask> TASKS_BY_PRODUCT = new ConcurrentHashMap<FortumoProductName, FortumoDaemon.RestorePurchaseWaitingTask>();

        private final Context context;
        private final FortumoProductName fortumoProductName;
        private final int checkCount;
        private final int delayInSecond;

        private RestorePurchaseWaitingTask(Context context, FortumoProductName fortumoProductName,
                int delayInSecond,  int checkCount) {
            super(context);
            this.context = context;
            this.fortumoProductName = fortumoProductName;
            this.checkCount = checkCount;
            // Caps the delay at 300 seconds, which also keeps delayInSecond * 1000 within int
            // range.
            this.delayInSecond = Math.min(300, delayInSecond);
        }

        @Override
        protected FortumoCheckReceiptResultDto doInBackground(Void... params)
                throws AsyncException, DomainException {
            return NemoManagers.purchaseManager.checkFortumoReceipt(fortumoProductName);
        }

        /**
         * Registers this task for its product first, and drops it without running if another task
         * is already registered. A registered task blocks others during its delay as well as while
         * it runs. A zero delay runs at once; otherwise the start is posted to the main-thread
         * handler.
         */
        public void executeDelay() {
            RestorePurchaseWaitingTask previous = TASKS_BY_PRODUCT.putIfAbsent(fortumoProductName,
                    this);
            if (previous == null) {
                if (delayInSecond == 0) {
                    this.execute();
                } else {
                    HANDLER.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RestorePurchaseWaitingTask.this.execute();
                        }
                    }, delayInSecond * 1000);
                }
            }
        }

        @Override
        protected void postExecute() {
            // Two-argument remove clears the entry only while it still maps to this task, so it
            // never removes a task registered later for the same product.
            TASKS_BY_PRODUCT.remove(fortumoProductName, this);
        }

        /**
         * Async failures retry without raising checkCount. The delay goes 0, 4, 8, 16 and so on,
         * and doubling 256 gives 512, which the constructor caps at 300, where it then stays.
         */
        @Override
        protected void postExecuteFail(AsyncException result) {
            logger.error("check fortumo purchase with async exception, retry later. "
                    + fortumoProductName + " error:" + result);
            new RestorePurchaseWaitingTask(context, fortumoProductName,
                    delayInSecond == 0 ? 4 : delayInSecond * 2, checkCount).executeDelay();
        }

        @Override
        protected void postExecuteSuccess(FortumoCheckReceiptResultDto resultDto) {
            switch (resultDto.getFortumoBillingState()) {
            case FAILED:
                logger.warn("check fortumo receipt but it has failed, cancel purchase. "
                        + resultDto);
                NemoManagers.purchaseManager.cancelFortumoPurchase(fortumoProductName);
                break;
            case OK:
                logger.warn("check fortumo receipt and it's ok, recover rpc purchase. " + resultDto);
                PurchaseRpcTask.start(context, fortumoProductName, resultDto.getFortumoUserId(),
                        resultDto.getFortumoPaymentCode());
                break;
            default:
                // Once the count exceeds the limit, cancels the purchase, logs and reports.
                // Otherwise it retries in 30 seconds with the count raised by one, and that
                // 30-second delay replaces any backoff built up by earlier async failures.
                if (checkCount > MAX_CHECK_COUNT) {
                    logger.error("checking fortumo receipt exceed " + MAX_CHECK_COUNT
                            + " times, cancel purchase. " + resultDto);
                    NemoManagers.purchaseManager.cancelFortumoPurchase(fortumoProductName);
                    CrittercismService.getInstance().logException(
                            new FortumoUnexpectedException(
                                    "checking fortumo receipt exceed " + MAX_CHECK_COUNT
                                            + " times, cancel purchase. "));
                } else {
                    logger.warn("checking fortumo receipt but not failed or ok, retry later. "
                            + resultDto);
                    new RestorePurchaseWaitingTask(context, fortumoProductName, 30,
                            checkCount + 1).executeDelay();
                }
                break;
            }
        }
    }

    /**
     * Sends the billed purchase to the server under the current uid from pref. Async errors retry
     * with the same doubling backoff as RestorePurchaseWaitingTask. A duplicate error counts as
     * completion, an invalid-purchase error cancels, and a non-null result starts notice creation
     * and then completes the purchase.
     */
    private static final class PurchaseRpcTask extends
            RpcAsyncTask<Void, Void, FortumoPurchase> {

        private static void start(Context context, FortumoProductName fortumoProductName,
                String fortumoUserId, String fortumoPaymentCode) {
            PurchaseRpcTask task = new PurchaseRpcTask(context, fortumoProductName,
                    fortumoUserId, fortumoPaymentCode, 0);
            task.executeDelay();
        }

        private static final ConcurrentHashMap<FortumoProductName, PurchaseRpcTask> TASKS_BY_PRODUCT = new ConcurrentHashMap<FortumoProductName, FortumoDaemon.PurchaseRpcTask>();

        private final Context context;
        private final FortumoProductName fortumoProductName;
        private final String fortumoUserId;
        private final String fortumoPaymentCode;
        private final int delayInSecond;

        private PurchaseRpcTask(Context context, FortumoProductName fortumoProductName,
                String fortumoUserId, String fortumoPaymentCode, int delayInSecond) {
            super(context);
            this.context = context;
            this.fortumoProductName = fortumoProductName;
            this.fortumoUserId = fortumoUserId;
            this.fortumoPaymentCode = fortumoPaymentCode;
            this.delayInSecond = Math.min(300, delayInSecond);
        }

        @Override
        protected FortumoPurchase doInBackground(Void... params) throws AsyncException,
                DomainException {
            return NemoManagers.purchaseManager.purchaseViaFortumo(NemoManagers.pref.getUid(),
                    fortumoProductName, fortumoUserId, fortumoPaymentCode);
        }

        /**
         * Same one-task-per-product rule as RestorePurchaseWaitingTask.executeDelay but with this
         * class's own map, so a receipt check and a purchase send for the same product can run at
         * the same time.
         */
        public void executeDelay() {
            PurchaseRpcTask previous = TASKS_BY_PRODUCT.putIfAbsent(fortumoProductName, this);
            if (previous == null) {
                if (delayInSecond == 0) {
                    this.execute();
                } else {
                    HANDLER.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PurchaseRpcTask.this.execute();
                        }
                    }, delayInSecond * 1000);
                }
            }
        }

        @Override
        protected void postExecuteFail(DomainException result) {
            // The two checks are separate ifs; any other domain error leaves the purchase neither
            // completed nor cancelled, and starts no retry.
            if (result instanceof PurchaseDuplicateException) {
                // accept duplicate exception
                logger.info("fortumo purchase duplicate, ignore:" + result);
                NemoManagers.purchaseManager.completeFortumoPurchase(fortumoProductName);
            }
            if (result instanceof FortumoInvalidPurchaseException) {
                logger.error("invalid fortumo purchase, force cancel", result);
                NemoManagers.purchaseManager.cancelFortumoPurchase(fortumoProductName);
            }
        }

        @Override
        protected void postExecuteFail(AsyncException result) {
            logger.error("fortumo purchase with async exception, retry later. "
                    + fortumoProductName + " error:" + result);
            // Keeps the same codes and doubles the delay: 0 becomes 4, then 8, 16 and so on,
            // capped at 300 seconds by the constructor.
            new PurchaseRpcTask(context, fortumoProductName, fortumoUserId, fortumoPaymentCode,
                    delayInSecond == 0 ? 4 : delayInSecond * 2).executeDelay();
        }

        @Override
        protected void postExecute() {
            TASKS_BY_PRODUCT.remove(fortumoProductName, this);
        }

        @Override
        protected void postExecuteSuccess(FortumoPurchase result) {
            // A null result leaves the purchase uncompleted and creates no notice.
            if (result != null) {
                insertNotice(context, result);
                NemoManagers.purchaseManager.completeFortumoPurchase(fortumoProductName);
            }
        }
    }

    /**
     * Looks up the sticker item for the purchase's product id in the background. With an item, it
     * records a purchase-success analytics event by item code and inserts a purchased notice,
     * using the Fortumo payment code as the order id and passing getTo(). When the lookup fails,
     * the event is recorded by product id instead; an empty lookup records nothing.
     */
    private static void insertNotice(final Context context, final FortumoPurchase purchase) {
        RpcAsyncTask<Void, Void, StickerItemDto> asyncTask = new RpcAsyncTask<Void, Void, StickerItemDto>(
                context) {

            @Override
            protected StickerItemDto doInBackground(Void... params) throws AsyncException,
                    DomainException {
                List<StickerItemDto> dtos = NemoManagers.stickerManager.listStickerItemsByProductIds(
                        context, NemoManagers.pref.getUid(), Arrays.asList(purchase
                                .getProductId()));
                // Only the first item is used when the lookup returns several.
                return dtos.isEmpty() ? null : dtos.get(0);
            }

            @Override
            protected void postExecute() {
                // nothing to do
            }

            @Override
            protected void postExecuteFail(AsyncException result) {
                trackWithProductIds();
            }

            @Override
            protected void postExecuteFail(DomainException result) {
                trackWithProductIds();
            }

            @Override
            protected void postExecuteSuccess(StickerItemDto result) {
                if (result != null) {
                    AnalyticsServices.getInstance().purchaseSuccessWithStickerItem(
                            result.getCode(), "fortumo");

                    String orderId = purchase.getFortumoPaymentCode();
                    PurchasedNotice purchasedNotice = NemoManagers.noticeManager
                            .insertPurchasedNotice(orderId, purchase.getProductId(),
                                    result.getTitle(), purchase.getTo());
                    // The status-bar notification and the view-update broadcast happen only when
                    // insertPurchasedNotice returns a notice.
                    if (purchasedNotice != null) {
                        NemoManagers.notifyManager.notifyPurchasedNoticeOnStatusBar(Arrays
                                .asList(purchasedNotice));
                        NemoManagers.broadcastService.broadcastNoticeViewUpdate();
                    }
                }
            }

            private void trackWithProductIds() {
                AnalyticsServices.getInstance().purchaseSuccessWithProduct(purchase.getProductId(),
                        "fortumo");
            }
        };

        asyncTask.execute();
    }
}
