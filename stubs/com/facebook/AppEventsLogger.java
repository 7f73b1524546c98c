/* Stand-in for the Facebook SDK 3.x app-event logger (old name): nothing to report. */
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
  private AppEventsLogger() {
  }

  public static void activateApp(Context context) {
  }

  public static void deactivateApp(Context context) {
  }
}
