/*
 * Holds one content ad's fields, set once by the constructor and then only read. The click and
 * view URLs are reachable only through the protected OysterAd getters that this class overrides.
 */
package io.elretro.oyster;

import java.util.List;

/**
 * A loaded content ad: headline, advertiser, optional image and logo, and the URLs for a click and
 * for a counted view.
 */
public class OysterContentAd extends OysterAd {

  /**
   * Callback type for handing one loaded OysterContentAd to the caller.
   */
  public interface OnContentAdLoadedListener {
    void onContentAdLoaded(OysterContentAd oysterContentAd);
  }

  private final String headline;
  private final String advertiser;
  private final Image image;
  private final Image logo;
  private final String clickUrl;
  /**
   * Raw List kept as passed, not copied, so later changes by the caller show through
   * getViewEventUrls.
   */
  private final List viewEventUrls;

  public OysterContentAd(String headline, String advertiser, Image image, Image logo, String clickUrl, List viewEventUrls) {
    this.headline = headline;
    this.advertiser = advertiser;
    this.image = image;
    this.logo = logo;
    this.clickUrl = clickUrl;
    this.viewEventUrls = viewEventUrls;
  }

  public String getHeadline() {
    return headline;
  }

  public String getAdvertiser() {
    return advertiser;
  }

  public Image getImage() {
    return image;
  }

  public Image getLogo() {
    return logo;
  }

  @Override
  protected String getClickUrl() {
    return clickUrl;
  }

  @Override
  protected List getViewEventUrls() {
    return viewEventUrls;
  }
}
