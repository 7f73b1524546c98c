package com.obtazo.nemo.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.obtazo.nemo.R;

/**
 * Tutorial overlay laid over the whole activity: dims the screen except a circle around one view,
 * shows a layout of explanations and an end button that hides the overlay.
 */
public class ShowcaseView extends RelativeLayout implements View.OnClickListener {

  public static class ConfigOptions {
    /** When true, touches never reach the views under the overlay, not even in the circle. */
    public boolean blockAnyTouch;
  }

  private static final int INNER_CIRCLE_RADIUS_DP = 94;
  private static final int DIM_COLOR = Color.argb(200, 0, 0, 0);

  private final View target;
  private final float radius;
  private final ConfigOptions options;
  private final Button endButton;
  private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Bitmap overlay;

  private ShowcaseView(Context context, View target, float scale, ConfigOptions options) {
    super(context);
    this.target = target;
    this.options = options;
    this.radius = INNER_CIRCLE_RADIUS_DP * scale * getResources().getDisplayMetrics().density;
    clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    setWillNotDraw(false);
    endButton = new Button(context);
    endButton.setText(R.string.ok);
    endButton.setOnClickListener(this);
    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.addRule(ALIGN_PARENT_BOTTOM);
    params.addRule(ALIGN_PARENT_RIGHT);
    addView(endButton, params);
  }

  /**
   * Lays a showcase of the view with the given id over the activity, with the layout's content on
   * it. Returns null when the activity has no such view.
   */
  public static ShowcaseView insertShowcaseView(int layoutId, int viewId, Activity activity, float scale, ConfigOptions options) {
    View target = activity.findViewById(viewId);
    if (target == null) {
      return null;
    }
    ShowcaseView showcaseView = new ShowcaseView(activity, target, scale, options);
    LayoutInflater.from(activity).inflate(layoutId, showcaseView, true);
    showcaseView.endButton.bringToFront();
    ((ViewGroup) activity.getWindow().getDecorView()).addView(showcaseView,
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return showcaseView;
  }

  /**
   * Moves the end button to the left or right edge: RelativeLayout.ALIGN_PARENT_LEFT or
   * ALIGN_PARENT_RIGHT.
   */
  public void setEndButtonAlignParentLeftRight(int verb) {
    LayoutParams params = (LayoutParams) endButton.getLayoutParams();
    params.addRule(ALIGN_PARENT_LEFT, verb == ALIGN_PARENT_LEFT ? TRUE : 0);
    params.addRule(ALIGN_PARENT_RIGHT, verb == ALIGN_PARENT_RIGHT ? TRUE : 0);
    endButton.setLayoutParams(params);
  }

  /**
   * Replaces what the end button does (by default it hides the showcase).
   */
  public void overrideButtonClick(View.OnClickListener listener) {
    endButton.setOnClickListener(listener);
  }

  /**
   * Hides the showcase.
   */
  @Override
  public void onClick(View v) {
    ViewGroup parent = (ViewGroup) getParent();
    if (parent != null) {
      parent.removeView(this);
    }
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    if (getWidth() > 0 && getHeight() > 0) {
      if (overlay == null || overlay.getWidth() != getWidth() || overlay.getHeight() != getHeight()) {
        overlay = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
      }
      overlay.eraseColor(DIM_COLOR);
      int[] center = targetCenter();
      new Canvas(overlay).drawCircle(center[0], center[1], radius, clearPaint);
      canvas.drawBitmap(overlay, 0, 0, null);
    }
    super.dispatchDraw(canvas);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (options.blockAnyTouch) {
      return true;
    }
    int[] center = targetCenter();
    return Math.hypot(event.getX() - center[0], event.getY() - center[1]) > radius;
  }

  private int[] targetCenter() {
    int[] targetLocation = new int[2];
    int[] ownLocation = new int[2];
    target.getLocationInWindow(targetLocation);
    getLocationInWindow(ownLocation);
    return new int[] {targetLocation[0] - ownLocation[0] + target.getWidth() / 2, targetLocation[1] - ownLocation[1] + target.getHeight() / 2};
  }
}
