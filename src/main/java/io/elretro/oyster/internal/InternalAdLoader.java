package io.elretro.oyster.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.elretro.oyster.OysterAdLoader;
import io.elretro.oyster.OysterException;
import io.elretro.oyster.util.Preconditions;

/**
 * Runs an ad request for one ad unit and reports the outcome on the main thread to the wrapped
 * listeners. No Oyster ad server is configured for this app, so every request ends in
 * onAdFailedToLoad with a "no fill" error.
 */
public final class InternalAdLoader {

  private final String adUnitId;
  private final Handler mainHandler;
  private AppInstallAdListenerWrapper appInstallAdListener;
  private ContentAdListenerWrapper contentAdListener;
  private AdListenerWrapper adListener;
  private AdOptionWrapper adOption;

  public InternalAdLoader(OysterAdLoader.Blocker blocker, Context context, String adUnitId) {
    Preconditions.checkNotNull(blocker, "blocker cannot be null");
    this.adUnitId = adUnitId;
    this.mainHandler = new Handler(Looper.getMainLooper());
  }

  public void setAppInstallAdListener(AppInstallAdListenerWrapper listener) {
    this.appInstallAdListener = listener;
  }

  public void setContentAdListener(ContentAdListenerWrapper listener) {
    this.contentAdListener = listener;
  }

  public void setAdListener(AdListenerWrapper listener) {
    this.adListener = listener;
  }

  public void setAdOption(AdOptionWrapper option) {
    this.adOption = option;
  }

  public void loadAd() {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (adListener != null) {
          adListener.onAdFailedToLoad(new OysterException("no fill for ad unit " + adUnitId));
        }
      }
    });
  }
}
