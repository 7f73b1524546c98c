/*
 * Reports how large the picture is actually drawn, in pixels, by multiplying the drawable's
 * intrinsic size by the matching scale entry of the view's image matrix. With no drawable, both
 * getters give 0.
 */
package com.obtazo.nemo.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that tells the size at which its picture is drawn inside it, after scaling; 0
 * without a picture.
 */
public class SizeAwareImageView extends ImageView {

  public SizeAwareImageView(Context context) {
    super(context);
  }

  public SizeAwareImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SizeAwareImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public int getActualWidth() {
    Drawable drawable = getDrawable();
    return drawable == null ? 0 : Math.round(drawable.getIntrinsicWidth() * matrixValue(Matrix.MSCALE_X));
  }

  public int getActualHeight() {
    Drawable drawable = getDrawable();
    return drawable == null ? 0 : Math.round(drawable.getIntrinsicHeight() * matrixValue(Matrix.MSCALE_Y));
  }

  /**
   * Copies the 3x3 image matrix into 9 values and returns the one at a Matrix index such as
   * MSCALE_X. For example, an intrinsic width of 100 with MSCALE_X 1.5 gives getActualWidth 150.
   */
  private float matrixValue(int index) {
    float[] values = new float[9];
    getImageMatrix().getValues(values);
    return values[index];
  }
}
