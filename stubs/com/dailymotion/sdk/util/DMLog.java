/* Stand-in for the Dailymotion SDK's logger: writes to the Android log. */
package com.dailymotion.sdk.util;

import android.util.Log;

public final class DMLog {
  private DMLog() {
  }

  public static void d(String tag, String message) {
    Log.d(tag, message);
  }
}
