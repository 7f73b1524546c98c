package io.elretro.oyster;

import android.content.Context;

import io.elretro.oyster.util.Preconditions;
import io.elretro.oyster.internal.AdListenerWrapper;
import io.elretro.oyster.internal.AdOptionWrapper;
import io.elretro.oyster.internal.ContentAdListenerWrapper;
import io.elretro.oyster.internal.AppInstallAdListenerWrapper;
import io.elretro.oyster.internal.InternalAdLoader;

public final class OysterAdLoader {

  public static final class Builder {

    private final Context mContext;

    private final InternalAdLoader loader;

    /**
     * Package-private so code in this package can supply its own InternalAdLoader.
     */
    Builder(Context context, InternalAdLoader loader) {
      this.mContext = context;
      this.loader = loader;
    }

    /**
     * Creates a Builder.
     *
     * @param context the Context required to create an ad loader
     * @param adUnitID the ad unit ID, must not be null
     */
    public Builder(Context context, String adUnitID) {
      // Arguments are checked left to right, so a null context fails before adUnitID is checked;
      // each failure carries the message shown.
      this(Preconditions.checkNotNull(context, "context cannot be null"),
          new InternalAdLoader(_BLOCKER, context, Preconditions.checkNotNull(adUnitID, "adUnitID cannot be null")));
    }

    /**
     * Sets an {@link OysterAppInstallAd.OnAppInstallAdLoadedListener} to be notified when an app install ad is loaded.
     */
    public Builder forAppInstallAd(OysterAppInstallAd.OnAppInstallAdLoadedListener listener) {
      // Each builder method wraps its argument with the shared _BLOCKER token and returns this for
      // chaining.
      loader.setAppInstallAdListener(new AppInstallAdListenerWrapper(_BLOCKER, listener));
      return this;
    }

    /**
     * Sets an {@link OysterContentAd.OnContentAdLoadedListener} to be notified when a content ad is loaded.
     */
    public Builder forContentAd(OysterContentAd.OnContentAdLoadedListener listener) {
      loader.setContentAdListener(new ContentAdListenerWrapper(_BLOCKER, listener));
      return this;
    }

    /**
     * Sets an {@link OysterAdListener} to listen for ad loading events.
     */
    public Builder withAdListener(OysterAdListener listener) {
      loader.setAdListener(new AdListenerWrapper(_BLOCKER, listener));
      return this;
    }

    /**
     * Sets an {@link OysterAdOption} to specify options for the loaded ads.
     */
    public Builder withAdOysterAdOption(OysterAdOption adOption) {
      loader.setAdOption(new AdOptionWrapper(_BLOCKER, adOption));
      return this;
    }

    /**
     * Creates {@link OysterAdLoader} using parameters set on the builder.
     */
    public OysterAdLoader build() {
      // The built loader shares this builder's InternalAdLoader, so setters called after build
      // still reach it.
      return new OysterAdLoader(mContext, loader);
    }

  }

  /**
   * Only code inside OysterAdLoader can create a Blocker, because its constructor is private, so
   * holding this instance marks a call as coming from here.
   */
  private static final Blocker _BLOCKER = new Blocker();

  private final Context context;

  private final InternalAdLoader adLoader;

  OysterAdLoader(Context context, InternalAdLoader adLoader) {
    this.context = context;
    this.adLoader = adLoader;
  }

  /**
   * Starts loading an ad.
   */
  public OysterAdLoader loadAd() {
    // Returns this so a caller can chain calls on the loader.
    adLoader.loadAd();
    return this;
  }

  /**
   * Cannot be instantiated outside this class.
   */
  public static final class Blocker {
    private Blocker() {
    }
  }

}
