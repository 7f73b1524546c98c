/*
 * Plays a short like effect on an image, which pops in from a quarter of its size while fading in,
 * holds, then fades out.
 */
package com.obtazo.nemo.forum.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class LikeAnimationImageView extends ImageView {

  public LikeAnimationImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public LikeAnimationImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public LikeAnimationImageView(Context context) {
    super(context, null);
  }

  public void playLikeAnimation() {
    // Below API level 11 the method does nothing, not even making the view visible.
    if (Build.VERSION.SDK_INT >= 11) {
      AnimatorSet likedAnimatorSet = new AnimatorSet();
      // Visibility stays VISIBLE after the fade-out; only alpha ends at zero.
      setVisibility(View.VISIBLE);
      ObjectAnimator scaleObjectAnimatorX = ObjectAnimator.ofFloat(this, "scaleX", 0.25f, 1f);
      scaleObjectAnimatorX.setDuration(250);
      ObjectAnimator scaleObjectAnimatorY = ObjectAnimator.ofFloat(this, "scaleY", 0.25f, 1f);
      scaleObjectAnimatorY.setDuration(250);
      ObjectAnimator fadeInObjectAnimatorGone = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
      fadeInObjectAnimatorGone.setDuration(250);
      ObjectAnimator fadeOutObjectAnimatorGone = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
      fadeOutObjectAnimatorGone.setDuration(250);
      // All four animators start together, so the scale and fade-in run from 0 to 250 ms, the
      // image holds until 1000 ms, and the fade-out runs from 1000 to 1250 ms.
      fadeOutObjectAnimatorGone.setStartDelay(1000);
      likedAnimatorSet.playTogether(scaleObjectAnimatorX, scaleObjectAnimatorY, fadeInObjectAnimatorGone, fadeOutObjectAnimatorGone);
      likedAnimatorSet.start();
    } 
  }
}
