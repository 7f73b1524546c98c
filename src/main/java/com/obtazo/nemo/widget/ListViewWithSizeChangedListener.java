/*
 * Forwards each size change to at most one listener, after the ListView has handled it. The
 * listener gets the same new and old sizes that the view gets.
 */
package com.obtazo.nemo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that reports changes of its size, e.g. when the soft keyboard opens.
 */
public class ListViewWithSizeChangedListener extends ListView {

  public interface OnSizeChangedListener {
    /**
     * w and h are the new width and height in pixels; oldw and oldh are the ones before, which are
     * 0 on the first layout.
     */
    void onSizeChanged(int w, int h, int oldw, int oldh);
  }

  private OnSizeChangedListener onSizeChangedListener;

  public ListViewWithSizeChangedListener(Context context) {
    super(context);
  }

  public ListViewWithSizeChangedListener(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ListViewWithSizeChangedListener(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener) {
    // Only one listener is kept; setting another replaces it, and null clears it.
    this.onSizeChangedListener = onSizeChangedListener;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // The ListView runs its own size handling before the listener is told.
    super.onSizeChanged(w, h, oldw, oldh);
    if (onSizeChangedListener != null) {
      onSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
    }
  }
}
