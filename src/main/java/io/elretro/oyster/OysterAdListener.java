package io.elretro.oyster;

/**
 * Both callbacks do nothing by default, so a subclass overrides only what it needs.
 */
public abstract class OysterAdListener {
  /**
   * Called when an ad fails to load.
   */
  public void onAdFailedToLoad(OysterException error) {

  }

  /**
   * Called when an ad is loaded.
   */
  public void onAdLoaded() {

  }
}
