/*
 * Self-loading banner that reads its ad unit ID from XML attributes, inflates a banner layout into
 * itself, and stays hidden until a content ad arrives. loadAd requests a content ad with medium
 * images and drawables rendered. onContentAdLoaded fills the headline, advertiser and logo views,
 * hands the ad to the base class for click and impression tracking, and then shows the view.
 */
package io.elretro.oyster;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class OysterAdView extends OysterContentAdView implements OysterContentAd.OnContentAdLoadedListener {

  private View bannerView;
  private Context context;

  private String adUnitId;

  public OysterAdView(Context context) {
    super(context);
    this.context = context;
    this.initFromAttributes(null);
  }

  public OysterAdView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    this.initFromAttributes(attrs);
  }

  public OysterAdView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context;
    this.initFromAttributes(attrs);
  }

  /**
   * With no attribute set, as from the one-argument constructor, adUnitId stays null, so loadAd
   * later returns without requesting anything.
   */
  private void initFromAttributes(AttributeSet set) {
    if (set != null) {
      TypedArray attr = this.context.getTheme().obtainStyledAttributes(set, R.styleable.oysterStyleable, 0, 0);
      try {
        adUnitId = attr.getString(R.styleable.oysterStyleable_oysterAdUnitId);
      } finally {
        attr.recycle();
      }
    }
    // Hidden until onContentAdLoaded runs; while not visible, the base class also counts no
    // impression.
    setVisibility(GONE);
    // This goes through the base class's final addView override, so the banner and all its
    // children get click listeners once an ad is set.
    bannerView = LayoutInflater.from(context).inflate(R.layout.oyster_banner, this, false);
    addView(bannerView);
  }


  public void loadAd() {
    // Without a parent or an ad unit ID, a message is printed and no request is made.
    if (getParent() == null) {
      System.out.println("OysterAdView not have parents");
      return;
    }
    if (adUnitId == null) {
      System.out.println("OysterAdView not have adUnitID");
      return;
    }

    OysterAdLoader adLoader = new OysterAdLoader.Builder(context, adUnitId)
        .forContentAd(this)
        .withAdListener(new OysterAdListener() {
          @Override
          public void onAdFailedToLoad(OysterException error) {
            System.out.println("OysterAdView load ad fail : = " + error.getMessage());
          }
        })
        .withAdOysterAdOption(new OysterAdOption.Builder()
            .setImageSize(OysterImageSize.MIDDLE)
            .setRenderDrawable(true)
            .build())
        .build();
    adLoader.loadAd();
  }

  @Override
  public void onContentAdLoaded(OysterContentAd oysterContentAd) {

    setHeadlineView(findViewById(R.id.oyster_headline));
    setLogoView(findViewById(R.id.oyster_logo));
    setAdvertiserView(findViewById(R.id.oyster_sponsor));

    ((TextView) getHeadlineView()).setText(oysterContentAd.getHeadline());
    ((TextView) getAdvertiserView()).setText(oysterContentAd.getAdvertiser());

    // The logo is optional; without one, the logo view keeps whatever image it already had.
    if (oysterContentAd.getLogo() != null) {
      ((ImageView) getLogoView()).setImageDrawable(oysterContentAd.getLogo().getDrawable());
    }

    setOysterAd(oysterContentAd);

    bannerView.setVisibility(View.VISIBLE);
    setVisibility(View.VISIBLE);
  }
}
