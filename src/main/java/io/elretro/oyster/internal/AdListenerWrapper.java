package io.elretro.oyster.internal;

import io.elretro.oyster.OysterAdListener;
import io.elretro.oyster.OysterAdLoader;
import io.elretro.oyster.OysterException;
import io.elretro.oyster.util.Preconditions;

/**
 * Holds the caller's OysterAdListener for InternalAdLoader; only OysterAdLoader (holder of the
 * Blocker) can make one.
 */
public final class AdListenerWrapper {

  private final OysterAdListener listener;

  public AdListenerWrapper(OysterAdLoader.Blocker blocker, OysterAdListener listener) {
    Preconditions.checkNotNull(blocker, "blocker cannot be null");
    this.listener = listener;
  }

  void onAdFailedToLoad(OysterException error) {
    if (listener != null) {
      listener.onAdFailedToLoad(error);
    }
  }
}
