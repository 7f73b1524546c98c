/* Stand-in for the Fortumo SDK (a billing service): no operator is supported, so no payment is offered. */
package com.fortumo.android;

import android.content.Context;

public final class Fortumo {
  private Fortumo() {
  }

  public static void enablePaymentBroadcast(Context context, String permission) {
  }

  public static boolean isSupportedOperator(Context context, String serviceId, String inAppSecret) {
    return false;
  }
}
