/* Stand-in for Google Mobile Ads' native app-install ad: a headline and a call to action, no images. */
package com.google.android.gms.ads.formats;

import java.util.ArrayList;
import java.util.List;

public class NativeAppInstallAd extends NativeAd {
  public interface OnAppInstallAdLoadedListener {
    void onAppInstallAdLoaded(NativeAppInstallAd ad);
  }

  private final CharSequence headline;
  private final CharSequence callToAction;
  private final List<NativeAd.Image> images = new ArrayList<>();

  public NativeAppInstallAd(CharSequence headline, CharSequence callToAction) {
    this.headline = headline;
    this.callToAction = callToAction;
  }

  public CharSequence getHeadline() {
    return headline;
  }

  public CharSequence getCallToAction() {
    return callToAction;
  }

  public List<NativeAd.Image> getImages() {
    return images;
  }

  public NativeAd.Image getIcon() {
    return null;
  }
}
