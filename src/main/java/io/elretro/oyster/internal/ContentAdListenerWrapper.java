/*
 * Keeps a content ad listener for InternalAdLoader, taken once at construction and never replaced,
 * since the field is final.
 */
package io.elretro.oyster.internal;

import io.elretro.oyster.OysterAdLoader;
import io.elretro.oyster.OysterContentAd;
import io.elretro.oyster.util.Preconditions;

/**
 * Holds the caller's content ad listener for InternalAdLoader.
 */
public final class ContentAdListenerWrapper {

  private final OysterContentAd.OnContentAdLoadedListener listener;

  public ContentAdListenerWrapper(OysterAdLoader.Blocker blocker, OysterContentAd.OnContentAdLoadedListener listener) {
    // Throws NullPointerException on a null blocker; a null listener passes.
    Preconditions.checkNotNull(blocker, "blocker cannot be null");
    this.listener = listener;
  }
}
