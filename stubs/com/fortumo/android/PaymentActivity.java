/*
 * Stand-in for the Fortumo SDK's payment activity (a billing service these machines can't
 * reach): every payment ends as cancelled, unpaid.
 */
package com.fortumo.android;

import android.app.Activity;

public abstract class PaymentActivity extends Activity {
  protected final void makePayment(PaymentRequest request) {
    onPaymentCanceled(new PaymentResponse(request));
  }

  protected void onPaymentFailed(PaymentResponse response) {
  }

  protected void onPaymentSuccess(PaymentResponse response) {
  }

  protected void onPaymentCanceled(PaymentResponse response) {
  }

  protected void onPaymentPending(PaymentResponse response) {
  }
}
