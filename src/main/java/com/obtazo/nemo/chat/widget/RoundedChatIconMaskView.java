/*
 * Clips an ImageView's drawing to a rounded rectangle, rebuilding the path on each size change and
 * applying it around the normal image drawing.
 */
package com.obtazo.nemo.chat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Chat icon whose picture is clipped to a rounded square.
 */
public class RoundedChatIconMaskView extends ImageView {

  private static final float CORNER_RATIO = 0.2f;

  private final Path clip = new Path();
  private final RectF bounds = new RectF();

  public RoundedChatIconMaskView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    bounds.set(0, 0, w, h);
    clip.reset();
    // Radii are 20% of each side, so a 100 by 50 view gets corner radii of 20 and 10.
    clip.addRoundRect(bounds, w * CORNER_RATIO, h * CORNER_RATIO, Path.Direction.CW);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Save and restore keep the clip off anything drawn later on this canvas.
    int saved = canvas.save();
    canvas.clipPath(clip);
    super.onDraw(canvas);
    canvas.restoreToCount(saved);
  }
}
