/*
 * Draws the picture through its own Matrix in MATRIX scale type. fitToView sets that matrix to
 * centre-fit the drawable, and resets zoom to 1, whenever the drawable or the view size changes.
 * Touches go to a ScaleGestureDetector and, while no pinch is in progress, to a GestureDetector.
 * Pinches and double taps go through zoomBy, drags through postTranslate. Every zoom or pan ends
 * in fixTranslation, which re-centres or re-pins the picture and hands the matrix to the view.
 */
package com.obtazo.nemo.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its picture to the view and lets the user zoom it (pinch or double tap, up to
 * 3x) and pan it while zoomed. A single tap, and a horizontal fling while not zoomed, go to the
 * TouchImageViewListener.
 */
public class TouchImageView extends ImageView {

  public interface TouchImageViewListener {
    void onTap();

    void swipeLeft();

    void swipeRight();
  }

  private static final float MAX_ZOOM = 3f;
  private static final float DOUBLE_TAP_ZOOM = 2f;

  private final Matrix matrix = new Matrix();
  private final ScaleGestureDetector scaleDetector;
  private final GestureDetector gestureDetector;
  /**
   * Scale relative to the fitted picture, not the matrix's absolute scale; 1 means fitted, and
   * panning and swipes depend on it.
   */
  private float zoom = 1f;
  private TouchImageViewListener listener;

  public TouchImageView(Context context) {
    this(context, null);
  }

  public TouchImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setScaleType(ScaleType.MATRIX);
    scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        return true;
      }
    });
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        return true;
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        if (listener != null) {
          listener.onTap();
        }
        return true;
      }

      @Override
      public boolean onDoubleTap(MotionEvent e) {
        // Toggles the zoom. When zoomed in, factor 1/zoom returns to the fit; otherwise it goes to
        // 2x about the tap point. Example: zoom 1.5 gives factor 1/1.5 and ends at 1.
        zoomBy((zoom > 1f ? 1f : DOUBLE_TAP_ZOOM) / zoom, e.getX(), e.getY());
        return true;
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (zoom > 1f) {
          // GestureDetector gives the previous position minus the current one, so negating the
          // distances makes the picture follow the finger.
          matrix.postTranslate(-distanceX, -distanceY);
          fixTranslation();
        }
        return true;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Swipes fire only while not zoomed, where a drag does not pan, and only when horizontal
        // speed beats vertical; negative velocityX means the finger moved left.
        if (zoom <= 1f && listener != null && Math.abs(velocityX) > Math.abs(velocityY)) {
          if (velocityX < 0) {
            listener.swipeLeft();
          } else {
            listener.swipeRight();
          }
        }
        return true;
      }
    });
  }

  public void setTouchImageViewListener(TouchImageViewListener listener) {
    this.listener = listener;
  }

  /**
   * Drops the picture and the listener; called when the screen goes away.
   */
  public void destroy() {
    listener = null;
    setImageDrawable(null);
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    fitToView();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    fitToView();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    scaleDetector.onTouchEvent(event);
    // During a pinch the gesture detector gets no events, so scaling does not also pan or tap.
    // Returning true keeps the rest of each gesture coming to this view.
    if (!scaleDetector.isInProgress()) {
      gestureDetector.onTouchEvent(event);
    }
    return true;
  }

  private void fitToView() {
    Drawable drawable = getDrawable();
    zoom = 1f;
    // setImageDrawable can run from the ImageView constructor before the matrix field is
    // initialised, hence the null check. zoom is reset even when fitting is skipped.
    if (matrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
        || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
      return;
    }
    // CENTER scales by the smaller of the two ratios and centres. Example: a 200x100 picture in a
    // 400x400 view is scaled by 2 to 400x200 and moved down 100.
    matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
        new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
    setImageMatrix(matrix);
  }

  private void zoomBy(float factor, float focusX, float focusY) {
    // Clamps the new zoom to 1..MAX_ZOOM and scales only by the ratio that is allowed. Example:
    // zoom 2.5 with factor 1.5 asks for 3.75, is clamped to 3, and the matrix scales by 1.2.
    float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
    matrix.postScale(target / zoom, target / zoom, focusX, focusY);
    zoom = target;
    fixTranslation();
  }

  /**
   * Keeps the picture centred where it is smaller than the view and its edges on the view's edges
   * where it is larger.
   */
  private void fixTranslation() {
    Drawable drawable = getDrawable();
    if (drawable == null) {
      return;
    }
    RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    matrix.mapRect(bounds);
    matrix.postTranslate(offset(bounds.left, bounds.right, getWidth()), offset(bounds.top, bounds.bottom, getHeight()));
    setImageMatrix(matrix);
  }

  /**
   * Gives the shift along one axis from the mapped edges. Examples in a 400 view: a 300-wide
   * picture at 20 shifts 30 to sit centred at 50. A larger one starting at 10 shifts -10. One
   * spanning -200..380 shifts 20.
   */
  private static float offset(float start, float end, int viewSize) {
    if (end - start <= viewSize) {
      return (viewSize - (end - start)) / 2 - start;
    }
    if (start > 0) {
      return -start;
    }
    return end < viewSize ? viewSize - end : 0;
  }
}
