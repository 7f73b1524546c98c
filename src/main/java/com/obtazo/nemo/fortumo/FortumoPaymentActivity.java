/*
 * Runs one Fortumo in-app payment for a sticker item. The activity is started with CreateIntent,
 * which carries the item and product name as serializable extras. onCreate looks up the waiting
 * purchase record for that product name and closes the activity if there is none. Otherwise it
 * builds a non-consumable payment request from the item's service id and secret and from the
 * stored purchase's encoded product name, then starts the payment. All four outcome callbacks only
 * log the response and close, so the activity itself stores nothing about the result.
 */
package com.obtazo.nemo.fortumo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fortumo.android.Fortumo;
import com.fortumo.android.PaymentActivity;
import com.fortumo.android.PaymentRequestBuilder;
import com.fortumo.android.PaymentResponse;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.model.sticker.FortumoProductName;
import com.obtazo.nemo.model.sticker.StickerItemDto;
import com.obtazo.nemo.purchase.model.FortumoPurchase;
import com.obtazo.nemo.util.Logger;

public class FortumoPaymentActivity extends PaymentActivity {

	private static final Logger logger = Logger.getInstance(FortumoPaymentActivity.class);

	/**
	 * An Intent aimed at the enclosing activity. Its static getters read the extras back under the
	 * same keys the constructor writes, so the key strings must stay in step.
	 */
	public static class CreateIntent extends Intent {

		public static FortumoProductName getFortumoProductName(Intent intent) {
			return  (FortumoProductName) intent.getSerializableExtra("fortumoProductName");
		}

		public static StickerItemDto getStickerItemDto(Intent intent) {
			return (StickerItemDto) intent.getSerializableExtra("stickerItem");
		}

		public CreateIntent(Context packageContext, StickerItemDto stickerItem, FortumoProductName fortumoProductName) {
			// getEnclosingClass resolves to FortumoPaymentActivity, so the intent starts this
			// activity and not the nested class.
			super(packageContext, CreateIntent.class.getEnclosingClass());
			putExtra("stickerItem", stickerItem);
			putExtra("fortumoProductName", fortumoProductName);
		}
	}

    private String buildToStringForPaymentResponse(PaymentResponse paymentResponse) {
        StringBuilder sb = new StringBuilder();
        sb.append("PaymentResponse: \n");
        sb.append("Service ID=").append(paymentResponse.getServiceId()).append("\n");
        sb.append("Billing Status=").append(paymentResponse.getBillingStatus()).append("\n");
        sb.append("Product Name=").append(paymentResponse.getProductName()).append("\n");
        sb.append("Credit Name=").append(paymentResponse.getCreditName()).append("\n");
        sb.append("Credit Amount=").append(paymentResponse.getCreditAmount()).append("\n");
        sb.append("Price Currency=").append(paymentResponse.getPriceCurrency()).append("\n");
        sb.append("Price Amount=").append(paymentResponse.getPriceAmount()).append("\n");
        sb.append("Message ID=").append(paymentResponse.getMessageId()).append("\n");
        sb.append("User ID=").append(paymentResponse.getUserId()).append("\n");
        sb.append("SKU=").append(paymentResponse.getSku()).append("\n");
        sb.append("Payment Code=").append(paymentResponse.getPaymentCode()).append("\n");
        return sb.toString();
    }

    private void logAndFinish(PaymentResponse paymentResponse) {
        logger.debug(buildToStringForPaymentResponse(paymentResponse));
        finish();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Turned on before the payment is made, so that status updates for this payment are
        // broadcast, limited to receivers that hold this permission.
        Fortumo.enablePaymentBroadcast(this, "com.obtazo.nemo.fortumo.PAYMENT_BROADCAST_PERMISSION");

        FortumoProductName fortumoProductName = CreateIntent.getFortumoProductName(getIntent());
        // A null result means no purchase record is waiting for this product, so there is nothing
        // to pay for.
        FortumoPurchase fortumoPurchase = NemoManagers.purchaseManager.findFortumoPurchase(fortumoProductName);
        if(fortumoPurchase == null) {
            logger.warn("could not find waiting fortumo purchase for " + fortumoProductName + ", quit");
            // onCreate ends here without calling makePayment, so no payment request is ever made.
            finish();
        } else {
            StickerItemDto item = CreateIntent.getStickerItemDto(getIntent());

            PaymentRequestBuilder builder = new PaymentRequestBuilder();

            builder.setService(item.getFortumoServiceId(), item.getFortumoInAppSecret());

            // The product name comes from the stored purchase, not from the intent, and is encoded
            // into a string that the status receiver decodes back.
            builder.setProductName(fortumoPurchase.getFortumoProductName().encode());

            // Marked non-consumable.
            builder.setConsumable(false);
            // The billing title resource is a format string, and the item title fills in its
            // placeholder.
            builder.setDisplayString(String.format(getString(R.string.fortumo_billing_title), item.getTitle()));
            builder.setIcon(R.drawable.fortumo_payment_icon);

            makePayment(builder.build());

        }
	}

    /**
     * All four outcomes are handled the same way: the response is logged and the activity is
     * closed.
     */
    @Override
    protected void onPaymentFailed(PaymentResponse paymentResponse) {
        logAndFinish(paymentResponse);
    }

    @Override
    protected void onPaymentSuccess(PaymentResponse paymentResponse) {
        logAndFinish(paymentResponse);
    }

    @Override
    protected void onPaymentCanceled(PaymentResponse paymentResponse) {
        logAndFinish(paymentResponse);
    }

    @Override
    protected void onPaymentPending(PaymentResponse paymentResponse) {
        logAndFinish(paymentResponse);
    }
}
