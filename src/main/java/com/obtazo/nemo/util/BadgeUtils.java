package com.obtazo.nemo.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class BadgeUtils {

  private BadgeUtils() {
  }

  /**
   * Shows count on the launcher icon through the badge broadcast that launchers listen for;
   * launchers without badges ignore it.
   */
  public static void setBadge(Context context, int count) {
    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    ComponentName launcher = launchIntent == null ? null : launchIntent.getComponent();
    if (launcher == null) {
      return;
    }
    Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
    intent.putExtra("badge_count", count);
    intent.putExtra("badge_count_package_name", launcher.getPackageName());
    intent.putExtra("badge_count_class_name", launcher.getClassName());
    context.sendBroadcast(intent);
  }
}
