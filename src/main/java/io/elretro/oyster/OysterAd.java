/*
 * Abstract ad model: subclasses supply images with a drawable and URL, a click URL, and view-event
 * URLs.
 */
package io.elretro.oyster;

import android.graphics.drawable.Drawable;

import java.util.List;

public abstract class OysterAd {

  public abstract static class Image {
    public abstract Drawable getDrawable();
    public abstract String getUrl();
  }

  protected abstract String getClickUrl();
  protected abstract List getViewEventUrls();

}
