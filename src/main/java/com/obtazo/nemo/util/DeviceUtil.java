package com.obtazo.nemo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public final class DeviceUtil {

  private static volatile String cachedId;

  private DeviceUtil() {
  }

  /**
   * A stable id for this device: the Android id, or a random one made on first use and kept in
   * its own preferences file when the device has none.
   */
  public static String id(Context context) {
    String id = cachedId;
    if (id != null) {
      return id;
    }
    synchronized (DeviceUtil.class) {
      if (cachedId == null) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // 9774d56d682e549c is the id many devices of one old model share.
        if (androidId == null || androidId.length() == 0 || "9774d56d682e549c".equals(androidId)) {
          SharedPreferences prefs = context.getSharedPreferences("com.obtazo.nemo.device", Context.MODE_PRIVATE);
          androidId = prefs.getString("DEVICE_ID", null);
          if (androidId == null) {
            androidId = UUID.randomUUID().toString();
            prefs.edit().putString("DEVICE_ID", androidId).commit();
          }
        }
        cachedId = androidId;
      }
      return cachedId;
    }
  }
}
