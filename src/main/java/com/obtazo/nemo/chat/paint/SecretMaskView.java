package com.obtazo.nemo.chat.paint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay on the paint canvas in secret mode: a dark tint crossed by faint diagonal stripes.
 * It takes no touches, so painting goes on beneath it.
 */
public class SecretMaskView extends View {

  private static final int STRIPE_GAP_DP = 16;

  private final Paint stripePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final float gap;

  public SecretMaskView(Context context, AttributeSet attrs) {
    super(context, attrs);
    gap = STRIPE_GAP_DP * context.getResources().getDisplayMetrics().density;
    stripePaint.setColor(Color.argb(40, 255, 255, 255));
    stripePaint.setStrokeWidth(gap / 4);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawColor(Color.argb(60, 0, 0, 0));
    int width = getWidth();
    int height = getHeight();
    for (float start = -height; start < width; start += gap) {
      canvas.drawLine(start, height, start + height, 0, stripePaint);
    }
  }
}
