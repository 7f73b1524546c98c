/* Stand-in for the Facebook SDK 4.x app-event logger: events go to the Android log. */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
  private static final String TAG = "AppEventsLogger";

  private AppEventsLogger() {
  }

  public static void activateApp(Context context) {
    Log.d(TAG, "activateApp");
  }

  public static void deactivateApp(Context context) {
    Log.d(TAG, "deactivateApp");
  }

  public static AppEventsLogger newLogger(Context context) {
    return new AppEventsLogger();
  }

  /**
   * The application id is ignored in this stub.
   */
  public static AppEventsLogger newLogger(Context context, String applicationId) {
    return new AppEventsLogger();
  }

  public void logEvent(String eventName) {
    Log.d(TAG, eventName);
  }
}
