/*
 * Shows the full-size gallery picture and calls a registered listener each time a non-null
 * drawable is set on it, so callers learn when an image has actually arrived in the view.
 */
package com.obtazo.nemo.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Full-size picture of the gallery that reports when an image has been set on it.
 */
public class GalleryBigImageView extends ImageView {

  public interface OnImageLoadedListener {
    void onImageLoaded();
  }

  /**
   * Null until setOnImageLoadedListener is called; while null, setting images notifies no one.
   */
  private OnImageLoadedListener onImageLoadedListener;

  public GalleryBigImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setOnImageLoadedListener(OnImageLoadedListener listener) {
    this.onImageLoadedListener = listener;
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    // The drawable is applied before the listener runs, so the listener already sees the new
    // image. A null drawable clears the view without a callback.
    super.setImageDrawable(drawable);
    if (drawable != null && onImageLoadedListener != null) {
      onImageLoadedListener.onImageLoaded();
    }
  }
}
