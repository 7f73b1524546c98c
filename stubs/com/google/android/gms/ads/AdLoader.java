/*
 * Stand-in for Google Mobile Ads' native ad loader (an ad service these machines can't reach).
 * It builds a plain content or app-install ad from the request's "headline" and "callToAction"
 * targeting, for the first format asked for; with no headline it reports no fill.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class AdLoader {
  public static final int ERROR_CODE_NO_FILL = 3;

  private final NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
  private final NativeContentAd.OnContentAdLoadedListener contentListener;
  private final AdListener adListener;

  private AdLoader(Builder builder) {
    appInstallListener = builder.appInstallListener;
    contentListener = builder.contentListener;
    adListener = builder.adListener;
  }

  public void loadAd(PublisherAdRequest request) {
    Bundle targeting = request.getCustomTargeting();
    String headline = targeting.getString("headline");
    String callToAction = targeting.getString("callToAction", "");
    new Handler(Looper.getMainLooper()).post(() -> {
      // With both formats registered, the content ad always wins here, whereas the SDK gives
      // whichever format the server returns.
      if (headline != null && contentListener != null) {
        contentListener.onContentAdLoaded(new NativeContentAd(headline, callToAction));
      } else if (headline != null && appInstallListener != null) {
        appInstallListener.onAppInstallAdLoaded(new NativeAppInstallAd(headline, callToAction));
      } else if (adListener != null) {
        adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
      }
    });
  }

  public static class Builder {
    private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
    private NativeContentAd.OnContentAdLoadedListener contentListener;
    private AdListener adListener;

    /**
     * The context and ad unit id are ignored in this stub, while the SDK loads ads for that unit.
     */
    public Builder(Context context, String adUnitId) {
    }

    public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
      appInstallListener = listener;
      return this;
    }

    public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
      contentListener = listener;
      return this;
    }

    public Builder withAdListener(AdListener listener) {
      adListener = listener;
      return this;
    }

    public AdLoader build() {
      return new AdLoader(this);
    }
  }
}
