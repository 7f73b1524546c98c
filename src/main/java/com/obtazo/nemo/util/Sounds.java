package com.obtazo.nemo.util;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import com.obtazo.nemo.NemoManagers;

public final class Sounds {

  private Sounds() {
  }

  /**
   * The sound the user picked, else the device's default notification sound; null when neither
   * is set.
   */
  public static Uri findNotificationSound(Context context) {
    String chosen = NemoManagers.pref.getNotificationSound();
    if (chosen != null && chosen.length() > 0) {
      return Uri.parse(chosen);
    }
    return RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
  }
}
