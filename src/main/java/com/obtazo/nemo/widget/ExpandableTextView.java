/*
 * Shows and hides a text by animating its height through the layout params. show sets the text and
 * grows the view to its measured one-line height; hide swaps in a text and posts a collapse that
 * shrinks the view to 0 after a delay. shown records the state asked for, not the one on screen,
 * and a show cancels any collapse still pending. Each new animation cancels the one before it, and
 * only an animation that runs to its end sets the final visibility or height.
 */
package com.obtazo.nemo.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A one-line status bar that slides open to show a text and slides shut to hide it. A text given
 * when hiding stays readable for a moment before the bar shuts.
 */
public class ExpandableTextView extends TextView {

  private static final long ANIMATION_MILLIS = 250;
  /**
   * How long a text given to hide stays readable before the bar starts to shut.
   */
  private static final long HIDE_DELAY_MILLIS = 1000;

  private ValueAnimator animator;
  /**
   * The state last asked for; it changes at once, while the animation and the delayed collapse lag
   * behind.
   */
  private boolean shown;

  /**
   * One shared instance, so removeCallbacks can cancel the collapse that hide posted.
   */
  private final Runnable collapse = new Runnable() {
    @Override
    public void run() {
      animateHeightTo(0);
    }
  };

  public ExpandableTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    shown = getVisibility() == View.VISIBLE;
  }

  protected void show(int stringResId) {
    setText(stringResId);
    // Cancelling the pending collapse lets a show right after a hide keep the bar open; when the
    // bar is already shown, only its text changes.
    removeCallbacks(collapse);
    if (shown) {
      return;
    }
    shown = true;
    setVisibility(View.VISIBLE);
    View parent = (View) getParent();
    // The parent's width bounds the text. Before the parent is laid out its width is 0, so the
    // screen width stands in.
    int width = parent == null || parent.getWidth() == 0 ? getResources().getDisplayMetrics().widthPixels : parent.getWidth();
    // AT_MOST width and UNSPECIFIED height give the height the text needs, which becomes the
    // animation target.
    measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    animateHeightTo(getMeasuredHeight());
  }

  protected void hide(int stringResId) {
    if (!shown) {
      return;
    }
    shown = false;
    setText(stringResId);
    removeCallbacks(collapse);
    // The collapse runs one second later, so the hide text can be read first.
    postDelayed(collapse, HIDE_DELAY_MILLIS);
  }

  private void animateHeightTo(final int targetHeight) {
    // The cancelled animation's own listener sees the cancel and skips its end step, so it cannot
    // undo the new one.
    if (animator != null) {
      animator.cancel();
    }
    final ViewGroup.LayoutParams params = getLayoutParams();
    if (params == null) {
      // Without layout params there is no height to animate, so the view just appears or
      // disappears.
      setVisibility(targetHeight == 0 ? View.GONE : View.VISIBLE);
      return;
    }
    // A view that is not visible starts from 0 rather than from a stale height.
    int startHeight = getVisibility() == View.VISIBLE ? getHeight() : 0;
    animator = ValueAnimator.ofInt(startHeight, targetHeight);
    animator.setDuration(ANIMATION_MILLIS);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        // Each frame writes a fixed height and reapplies the params, which requests a new layout.
        params.height = (Integer) animation.getAnimatedValue();
        setLayoutParams(params);
      }
    });
    animator.addListener(new AnimatorListenerAdapter() {
      // Each animation has its own listener and flag, so one cancel does not affect later
      // animations.
      private boolean cancelled;

      @Override
      public void onAnimationCancel(Animator animation) {
        cancelled = true;
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        if (cancelled) {
          return;
        }
        if (targetHeight == 0) {
          setVisibility(View.GONE);
        } else {
          // After opening, the height goes back to WRAP_CONTENT, so a later text can change the
          // bar's size.
          params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
          setLayoutParams(params);
        }
      }
    });
    animator.start();
  }
}
