/*
 * Tells whether the device maker's name contains "samsung", ignoring case.
 */
package com.obtazo.nemo.util;

import android.os.Build;

public final class BuildUtils {

  private BuildUtils() {
  }

  public static boolean isSamsung() {
    // Locale.US keeps the lowercasing independent of the device language.
    return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase(java.util.Locale.US).contains("samsung");
  }
}
