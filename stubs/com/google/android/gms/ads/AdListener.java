/* Stand-in for Google Mobile Ads' listener (an ad service): told when no ad could be loaded. */
package com.google.android.gms.ads;

public abstract class AdListener {
  public void onAdFailedToLoad(int errorCode) {
  }
}
