/*
 * Stand-in for Google Mobile Ads' DFP request: it carries the custom targeting that the stand-in
 * loader builds its plain ads from.
 */
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

public final class PublisherAdRequest {
  private final Bundle customTargeting;

  private PublisherAdRequest(Bundle customTargeting) {
    this.customTargeting = customTargeting;
  }

  public Bundle getCustomTargeting() {
    return customTargeting;
  }

  public static final class Builder {
    private final Bundle customTargeting = new Bundle();

    public Builder addCustomTargeting(String key, String value) {
      customTargeting.putString(key, value);
      return this;
    }

    public PublisherAdRequest build() {
      return new PublisherAdRequest(new Bundle(customTargeting));
    }
  }
}
