/*
 * Keeps each RecyclingBitmapDrawable's display count in step with what the view shows. Every
 * drawable set in is counted up and the one it replaces is counted down, and LayerDrawables are
 * searched layer by layer, nested ones included.
 */
package com.obtazo.nemo.util.bitmap;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that tells RecyclingBitmapDrawables when it starts and stops showing them.
 */
public class RecyclingImageView extends ImageView {

  public RecyclingImageView(Context context) {
    super(context);
  }

  public RecyclingImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onDetachedFromWindow() {
    // Clearing on detach counts the shown drawable down, so its bitmap can be recycled once no
    // cache holds it either.
    setImageDrawable(null);
    super.onDetachedFromWindow();
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    Drawable previous = getDrawable();
    super.setImageDrawable(drawable);
    // Counting the new drawable up before the old one down means that setting the same drawable
    // again never drops its count to zero in between, which would recycle it while it is shown.
    notifyDrawable(drawable, true);
    notifyDrawable(previous, false);
  }

  private static void notifyDrawable(Drawable drawable, boolean isDisplayed) {
    if (drawable instanceof RecyclingBitmapDrawable) {
      ((RecyclingBitmapDrawable) drawable).setIsDisplayed(isDisplayed);
    } else if (drawable instanceof LayerDrawable) {
      LayerDrawable layerDrawable = (LayerDrawable) drawable;
      for (int i = 0; i < layerDrawable.getNumberOfLayers(); i++) {
        notifyDrawable(layerDrawable.getDrawable(i), isDisplayed);
      }
    }
  }
}
