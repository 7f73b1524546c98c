/*
 * Stores an OysterAdOption for InternalAdLoader; construction throws NullPointerException on a
 * null blocker, while a null option is accepted and kept.
 */
package io.elretro.oyster.internal;

import io.elretro.oyster.OysterAdLoader;
import io.elretro.oyster.OysterAdOption;
import io.elretro.oyster.util.Preconditions;

/**
 * Holds the caller's OysterAdOption for InternalAdLoader.
 */
public final class AdOptionWrapper {

  private final OysterAdOption option;

  public AdOptionWrapper(OysterAdLoader.Blocker blocker, OysterAdOption option) {
    Preconditions.checkNotNull(blocker, "blocker cannot be null");
    this.option = option;
  }
}
