/* Stand-in for the Facebook SDK 4.x app-invite dialog: an invite completes at once (logged). */
package com.facebook.share.widget;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
  private AppInviteDialog() {
  }

  public static boolean canShow() {
    return true;
  }

  public static void show(Activity activity, AppInviteContent content) {
    Log.i("AppInviteDialog", "invite sent: " + content.getApplinkUrl());
  }

  public static void show(Fragment fragment, AppInviteContent content) {
    Log.i("AppInviteDialog", "invite sent: " + content.getApplinkUrl());
  }
}
