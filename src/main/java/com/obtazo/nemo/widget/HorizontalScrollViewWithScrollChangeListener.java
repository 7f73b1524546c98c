/*
 * Forwards each scroll change to at most one listener, after the HorizontalScrollView has handled
 * it. The listener gets the same new and old scroll positions that the view gets.
 */
package com.obtazo.nemo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports each scroll change to its listener.
 */
public class HorizontalScrollViewWithScrollChangeListener extends HorizontalScrollView {

  public interface OnScrollListener {
    /**
     * l and t are the new horizontal and vertical scroll offsets; oldl and oldt are the ones
     * before.
     */
    void onScrollChanged(int l, int t, int oldl, int oldt);
  }

  private OnScrollListener onScrollListener;

  public HorizontalScrollViewWithScrollChangeListener(Context context) {
    super(context);
  }

  public HorizontalScrollViewWithScrollChangeListener(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public HorizontalScrollViewWithScrollChangeListener(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setOnScrollListener(OnScrollListener onScrollListener) {
    // Replaces any earlier listener; null stops the reports.
    this.onScrollListener = onScrollListener;
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    // The super call runs first, so the view's own scroll handling is done before the listener
    // runs.
    super.onScrollChanged(l, t, oldl, oldt);
    if (onScrollListener != null) {
      onScrollListener.onScrollChanged(l, t, oldl, oldt);
    }
  }
}
