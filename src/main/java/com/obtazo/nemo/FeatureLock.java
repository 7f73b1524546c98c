package com.obtazo.nemo;

/**
 * Switches that differ between builds of the app.
 */
public final class FeatureLock {

  private FeatureLock() {
  }

  /**
   * @return the ad unit id under which native ads are requested.
   */
  public static String nativeAdId() {
    return "YOUR_DFP_AD_UNIT_ID";
  }
}
