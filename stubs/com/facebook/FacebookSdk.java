/* Stand-in for the Facebook SDK 4.x entry point: nothing to set up for the local test user. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
  private FacebookSdk() {
  }

  public static void sdkInitialize(Context context) {
  }
}
