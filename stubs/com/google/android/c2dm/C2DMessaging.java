/*
 * Stand-in for the C2DM/GCM client helper (a push service these machines can't reach): keeps the
 * ids in its own SharedPreferences. Registering hands this install's id to the app the way a
 * registration arrives, as the PushMessagingEvent broadcast that ChattingAndroidService handles
 * (MIGRATE while an old C2DM id is kept, else UPDATE), unless the server already has it.
 */
package com.google.android.c2dm;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtazo.nemo.PushMessagingEvent;

import java.util.UUID;

public final class C2DMessaging {
  private static final String PREFS = "com.google.android.c2dm";
  private static final String INSTALL_ID = "installId";
  private static final String GCM_ID = "gcmRegistrationId";
  private static final String C2DM_ID = "c2dmRegistrationId";

  private C2DMessaging() {
  }

  public static void register(Context context) {
    SharedPreferences prefs = prefs(context);
    String id = prefs.getString(INSTALL_ID, null);
    if (id == null) {
      id = "local-" + UUID.randomUUID();
      prefs.edit().putString(INSTALL_ID, id).apply();
    }
    if (!id.equals(prefs.getString(GCM_ID, null))) {
      PushMessagingEvent.Type type = prefs.contains(C2DM_ID) ? PushMessagingEvent.Type.MIGRATE : PushMessagingEvent.Type.UPDATE;
      context.sendBroadcast(PushMessagingEvent.createIntent(type, id));
    }
  }

  public static void setGcmRegistrationId(Context context, String registrationId) {
    prefs(context).edit().putString(GCM_ID, registrationId).apply();
  }

  public static void clearGcmRegistrationId(Context context) {
    prefs(context).edit().remove(GCM_ID).apply();
  }

  public static void clearC2DMRegistrationId(Context context) {
    prefs(context).edit().remove(C2DM_ID).apply();
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
