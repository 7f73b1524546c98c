package com.obtazo.nemo.forum.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The picture view of native ads: a {@link GlideGifNetworkImageView} under the name the ad layouts use.
 */
public class GlideNetworkImageView extends GlideGifNetworkImageView {

  public GlideNetworkImageView(Context context) {
    super(context);
  }

  public GlideNetworkImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public GlideNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
}
