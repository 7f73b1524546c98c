package com.obtazo.nemo.forum.view;

import android.content.Context;
import android.util.AttributeSet;

import com.obtazo.volley.toolbox.NetworkImageView;

/**
 * The network image view of forum lists; it can also drop its picture and its pending request at
 * once.
 */
public class DebugNetworkImageView extends NetworkImageView {

  public DebugNetworkImageView(Context context) {
    super(context);
  }

  public DebugNetworkImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DebugNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Cancels the pending request and shows nothing.
   */
  public void clearAndCancel() {
    cancelLoading();
    setImageUrl(null, null);
    setImageDrawable(null);
  }
}
