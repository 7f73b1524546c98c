package io.elretro.oyster;

/**
 * A loaded app install ad.
 */
public abstract class OysterAppInstallAd extends OysterAd {

  public interface OnAppInstallAdLoadedListener {
    void onAppInstallAdLoaded(OysterAppInstallAd oysterAppInstallAd);
  }
}
