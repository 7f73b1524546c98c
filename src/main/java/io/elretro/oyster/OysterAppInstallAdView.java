/*
 * Ad view for app install ads that exposes five asset slots (advertiser, body, headline, image and
 * logo) as final accessors over the base class's string-keyed map. Setting a slot only records the
 * view: it does not add it to the layout or attach a click listener. Each getter returns null
 * until its matching setter has stored a view.
 */
package io.elretro.oyster;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class OysterAppInstallAdView extends OysterBaseAdView {

  public OysterAppInstallAdView(Context context) {
    super(context);
  }

  public OysterAppInstallAdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public OysterAppInstallAdView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public final View getAdvertiserView() {
    return super.getAssetView("advertiser");
  }

  public final View getBodyView() {
    return super.getAssetView("body");
  }

  public final View getHeadlineView() {
    return super.getAssetView("headline");
  }

  public final View getImageView() {
    return super.getAssetView("image");
  }

  public final View getLogoView() {
    return super.getAssetView("logo");
  }

  /**
   * Storing under a key replaces any view already held there; null is stored as given.
   */
  public final void setAdvertiserView(View advertiserView) {
    super.setAssetView("advertiser", advertiserView);
  }

  public final void setBodyView(View bodyView) {
    super.setAssetView("body", bodyView);
  }

  public final void setHeadlineView(View headlineView) {
    super.setAssetView("headline", headlineView);
  }

  public final void setImageView(View imageView) {
    super.setAssetView("image", imageView);
  }

  public final void setLogoView(View logoView) {
    super.setAssetView("logo", logoView);
  }

}
