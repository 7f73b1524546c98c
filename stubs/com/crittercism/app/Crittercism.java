/* Stand-in for the Crittercism crash-report SDK: a handled exception goes to the Android log. */
package com.crittercism.app;

import android.util.Log;

public final class Crittercism {
  private Crittercism() {
  }

  public static void logHandledException(Throwable exception) {
    Log.w("Crittercism", "handled exception", exception);
  }
}
