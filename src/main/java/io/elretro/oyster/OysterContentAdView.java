/*
 * Ad view for content ads that exposes six asset slots (advertiser, body, call to action,
 * headline, image and logo) as final accessors over the base class's string-keyed map.
 * OysterAdView extends it and fills the headline, advertiser and logo slots from its inflated
 * banner.
 */
package io.elretro.oyster;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class OysterContentAdView extends OysterBaseAdView {

  public OysterContentAdView(Context context) {
    super(context);
  }

  public OysterContentAdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public OysterContentAdView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public final View getAdvertiserView() {
    return super.getAssetView("advertiser");
  }

  public final View getBodyView() {
    return super.getAssetView("body");
  }

  /**
   * Each getter returns null until its matching setter has stored a view under the same key.
   */
  public final View getCallToAction() {
    return super.getAssetView("callToAction");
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
   * Setters only record the view in the base class map; they don't add it to the layout or make it
   * clickable. A second call with the same key replaces the first.
   */
  public final void setAdvertiserView(View advertiserView) {
    super.setAssetView("advertiser", advertiserView);
  }

  public final void setBodyView(View bodyView) {
    super.setAssetView("body", bodyView);
  }

  public final void setCallToAction(View callToAction) {
    super.setAssetView("callToAction", callToAction);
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
