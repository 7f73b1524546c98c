/*
 * Keeps an app install ad listener for InternalAdLoader; the Blocker argument only gates
 * construction and is not stored afterwards.
 */
package io.elretro.oyster.internal;

import io.elretro.oyster.OysterAdLoader;
import io.elretro.oyster.OysterAppInstallAd;
import io.elretro.oyster.util.Preconditions;

/**
 * Holds the caller's app install ad listener for InternalAdLoader.
 */
public final class AppInstallAdListenerWrapper {

  private final OysterAppInstallAd.OnAppInstallAdLoadedListener listener;

  public AppInstallAdListenerWrapper(OysterAdLoader.Blocker blocker, OysterAppInstallAd.OnAppInstallAdLoadedListener listener) {
    // Only the blocker is checked; a null listener is stored as is.
    Preconditions.checkNotNull(blocker, "blocker cannot be null");
    this.listener = listener;
  }
}
