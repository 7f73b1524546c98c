/*
 * Image view whose height follows the loaded bitmap's aspect ratio at the view's current width. A
 * load height is set before every URL request, and each bitmap drawable that arrives rewrites the
 * layout height.
 */
package com.obtazo.nemo.forum.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.volley.toolbox.ImageLoader;

public class MatchWidthKeepAspectRatioNetworkImageView extends DebugNetworkImageView {
  public MatchWidthKeepAspectRatioNetworkImageView(Context context) {
    super(context);
  }

  public MatchWidthKeepAspectRatioNetworkImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MatchWidthKeepAspectRatioNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void setImageUrl(String url, ImageLoader imageLoader) {
    // Set before delegating, so it is already in place when the superclass handles the URL.
    setLoadImageHeight(NemoUIs.toPixel(this.getContext(), 300));

    super.setImageUrl(url, imageLoader);
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);

    // Without layout params, or for non-bitmap drawables such as placeholders, the height is left
    // as it is.
    if (getLayoutParams() == null || !(drawable instanceof BitmapDrawable)) {
      return;
    }
    final BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
    if (bitmapDrawable.getBitmap() != null) {
      // Height is width times the bitmap's height/width; a 1080-wide view showing an 800x600
      // bitmap gets 810.
      getLayoutParams().height = (int) ((float) getWidth() * bitmapDrawable.getBitmap().getHeight() / bitmapDrawable.getBitmap().getWidth());
    }
  }
}
