/*
 * Draws the back arrow, tinted from the theme, and to its right a red pill holding the unread
 * count. createIndicator is the only way in: for a count of 0 or less it returns the tinted arrow
 * itself, otherwise it wraps that arrow here. The arrow and the bubble are both centred vertically
 * in the bounds, and the intrinsic width is measured with the same bubbleWidth that draw uses, so
 * the reported size fits what is painted.
 */
package com.obtazo.nemo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * The action bar's "up" arrow with the number of unread messages of the other chats beside it,
 * in a red bubble; the plain arrow while there are none.
 */
public class ChattingHomeIndicatorDrawable extends Drawable {

  private final Drawable arrow;
  private final String count;
  private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final float density;

  private ChattingHomeIndicatorDrawable(Context context, Drawable arrow, long unreadCount) {
    this.arrow = arrow;
    // Counts above 99 are capped, so the bubble never grows past three characters; 100 becomes
    // "99+".
    this.count = unreadCount > 99 ? "99+" : String.valueOf(unreadCount);
    this.density = context.getResources().getDisplayMetrics().density;
    bubblePaint.setColor(Color.RED);
    textPaint.setColor(Color.WHITE);
    // The text size is 11 dp in pixels, not scaled sp, so it keeps to the fixed 18 dp bubble
    // height.
    textPaint.setTextSize(11 * density);
    textPaint.setFakeBoldText(true);
    textPaint.setTextAlign(Paint.Align.CENTER);
  }

  public static Drawable createIndicator(Context context, long unreadCount) {
    // mutate gives this arrow its own state, so the colour filter below does not tint other users
    // of the same resource.
    Drawable arrow = ContextCompat.getDrawable(context, android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material).mutate();
    TypedArray a = context.obtainStyledAttributes(new int[] { android.support.v7.appcompat.R.attr.colorControlNormal });
    // Tint comes from the theme's colorControlNormal, with white when the theme does not set it.
    int tint = a.getColor(0, Color.WHITE);
    a.recycle();
    arrow.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    // Zero or negative counts get the plain tinted arrow and no bubble.
    if (unreadCount <= 0) {
      return arrow;
    }
    return new ChattingHomeIndicatorDrawable(context, arrow, unreadCount);
  }

  private float bubbleWidth() {
    // At least 18 dp wide, so one digit gives a circle, otherwise the text plus 5 dp on each side.
    // At density 2, with "99+" measuring 30 px, the width is max(36, 30 + 20) = 50 px.
    return Math.max(18 * density, textPaint.measureText(count) + 10 * density);
  }

  @Override
  public int getIntrinsicWidth() {
    // The arrow, a 2 dp gap and the bubble, rounded once. A 48 px arrow at density 2 with that 50
    // px bubble gives 48 + round(54) = 102.
    return arrow.getIntrinsicWidth() + Math.round(bubbleWidth() + 2 * density);
  }

  @Override
  public int getIntrinsicHeight() {
    return arrow.getIntrinsicHeight();
  }

  @Override
  public void draw(Canvas canvas) {
    android.graphics.Rect bounds = getBounds();
    int arrowWidth = arrow.getIntrinsicWidth();
    int arrowHeight = arrow.getIntrinsicHeight();
    // The arrow keeps its intrinsic size and is centred vertically in the bounds, using integer
    // division.
    int top = bounds.top + (bounds.height() - arrowHeight) / 2;
    arrow.setBounds(bounds.left, top, bounds.left + arrowWidth, top + arrowHeight);
    arrow.draw(canvas);

    float height = 18 * density;
    float left = bounds.left + arrowWidth + 2 * density;
    float bubbleTop = bounds.top + (bounds.height() - height) / 2;
    RectF bubble = new RectF(left, bubbleTop, left + bubbleWidth(), bubbleTop + height);
    // A corner radius of half the height gives the bubble fully round ends.
    canvas.drawRoundRect(bubble, height / 2, height / 2, bubblePaint);
    Paint.FontMetrics metrics = textPaint.getFontMetrics();
    // ascent is negative and descent positive, so subtracting their average moves the baseline
    // until the glyphs sit centred in the bubble.
    canvas.drawText(count, bubble.centerX(), bubble.centerY() - (metrics.ascent + metrics.descent) / 2, textPaint);
  }

  @Override
  public void setAlpha(int alpha) {
    // Alpha goes to the arrow and to both paints, so the whole indicator fades together.
    arrow.setAlpha(alpha);
    bubblePaint.setAlpha(alpha);
    textPaint.setAlpha(alpha);
    invalidateSelf();
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    // Only the arrow takes the filter; the red bubble and white count keep their colours.
    arrow.setColorFilter(colorFilter);
    invalidateSelf();
  }

  @Override
  public int getOpacity() {
    // Translucent because the anti-aliased round bubble leaves partly covered pixels.
    return PixelFormat.TRANSLUCENT;
  }
}
