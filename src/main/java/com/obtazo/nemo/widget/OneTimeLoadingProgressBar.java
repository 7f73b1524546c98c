package com.obtazo.nemo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.obtazo.nemo.R;
import com.pnikosis.materialishprogress.ProgressWheel;

/**
 * Spinner that stands in for a content view. It appears only after MIN_DELAY, stays at least
 * MIN_SHOW_TIME once shown, and after the first hide() it never shows again.
 */
public class OneTimeLoadingProgressBar extends ProgressWheel {

  private static final int MIN_SHOW_TIME = 500; // ms
  private static final int MIN_DELAY = 500; // ms

  /**
   * -1 means the spinner is not showing, so hide() has no minimum time to wait out.
   */
  private long mStartTime = -1;

  private boolean mPostedHide = false;

  private boolean mPostedShow = false;

  private boolean mDismissed = false;

  private View contentView;

  private boolean hasEverDismissed;

  private final Runnable mDelayedHide = new Runnable() {
    public void run() {
      mPostedHide = false;
      mStartTime = -1;
      hideLoading();
    }
  };

  private final Runnable mDelayedShow = new Runnable() {
    public void run() {
      mPostedShow = false;
      // A hide() during the show delay sets mDismissed, so the spinner stays hidden.
      if (!mDismissed) {
        mStartTime = System.currentTimeMillis();
        setVisibility(View.VISIBLE);
      }
    }
  };

  public static OneTimeLoadingProgressBar createForContentView(View view) {
    // The content view's parent must be a RelativeLayout or FrameLayout.
    return createForContentViewInLayout(view, (View) view.getParent());
  }

  public static OneTimeLoadingProgressBar createForContentViewInLayout(View view,
      RelativeLayout relativeLayout) {
    return createForContentViewInLayout(view, (View) relativeLayout);
  }

  public static OneTimeLoadingProgressBar createForContentViewInLayout(View view,
      FrameLayout frameLayout) {
    return createForContentViewInLayout(view, (View) frameLayout);
  }

  /**
   * Inflated without a root, so the layout params are set here. Any other parent type throws
   * IllegalArgumentException.
   */
  private static OneTimeLoadingProgressBar createForContentViewInLayout(View contentView, View parentView) {
    OneTimeLoadingProgressBar progressBar =
        (OneTimeLoadingProgressBar) LayoutInflater.from(contentView.getContext()).inflate(
            R.layout.view_one_time_loading_progress_bar, null);

    progressBar.setContentView(contentView);
    progressBar.setVisibility(View.GONE);
    int progressBarSide =
        (int) contentView.getContext().getResources().getDimension(R.dimen.progress_bar_side);
    if (parentView instanceof RelativeLayout) {
      RelativeLayout relativeLayout = (RelativeLayout) parentView;
      RelativeLayout.LayoutParams layoutParams =
          new RelativeLayout.LayoutParams(progressBarSide, progressBarSide);
      layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
      relativeLayout.addView(progressBar, layoutParams);
    } else if (parentView instanceof FrameLayout) {
      FrameLayout frameLayout = (FrameLayout) parentView;
      FrameLayout.LayoutParams layoutParams =
          new FrameLayout.LayoutParams(progressBarSide, progressBarSide);
      layoutParams.gravity = Gravity.CENTER;
      frameLayout.addView(progressBar, layoutParams);
    } else {
      throw new IllegalArgumentException("progress bar can only be added to a RelativeLayout or FrameLayout");
    }
    return progressBar;
  }

  private void setContentView(View view) {
    contentView = view;
  }

  public OneTimeLoadingProgressBar(Context context) {
    this(context, null);
  }

  public OneTimeLoadingProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Pending show or hide runnables are dropped on both attach and detach, so a stale one never
    // fires on a reused view. A show that is still pending is posted again.
    removeCallbacks();
    if (mPostedShow) {
      postDelayed(mDelayedShow, MIN_DELAY);
    }
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    removeCallbacks();
  }

  private void removeCallbacks() {
    removeCallbacks(mDelayedHide);
    removeCallbacks(mDelayedShow);
  }

  /**
   * Hide the progress view if it is visible. The progress view will not be
   * hidden until it has been shown for at least a minimum show time. If the
   * progress view was not yet visible, cancels showing the progress view.
   */
  public void hide() {
    mDismissed = true;
    hasEverDismissed = true;
    removeCallbacks(mDelayedShow);
    long diff = System.currentTimeMillis() - mStartTime;
    // If shown 200 ms ago, the hide is posted 300 ms later.
    if (diff < MIN_SHOW_TIME && mStartTime != -1) {
      // The progress spinner has not shown long enough, wait
      if (!mPostedHide) {
        postDelayed(mDelayedHide, MIN_SHOW_TIME - diff);
        mPostedHide = true;
      }
    } else {
      // Not shown yet or shown long enough, just hide it.
      hideLoading();
    }
  }

  /**
   * Show the progress spinner after a short delay, hiding the content view
   * meanwhile. Does nothing once the spinner has ever been dismissed.
   */
  public void show() {
    // Reset the start time.
    mStartTime = -1;
    mDismissed = false;
    removeCallbacks(mDelayedHide);
    // Once hide() has run, show() does nothing, so the content view is not hidden again.
    if (!mPostedShow && !hasEverDismissed) {
      // The content is hidden at once, even though the spinner only appears after MIN_DELAY.
      contentView.setVisibility(INVISIBLE);
      postDelayed(mDelayedShow, MIN_DELAY);
      mPostedShow = true;
    }
  }

  private void hideLoading() {
    setVisibility(GONE);
    contentView.setVisibility(VISIBLE);
  }

}
