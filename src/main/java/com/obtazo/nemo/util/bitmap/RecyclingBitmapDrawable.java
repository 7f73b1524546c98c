package com.obtazo.nemo.util.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that counts how many caches and views hold it, and recycles its bitmap once
 * none does.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

  private int cacheRefCount = 0;
  private int displayRefCount = 0;
  private boolean hasBeenDisplayed;

  public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
    super(res, bitmap);
  }

  /**
   * Tells the drawable that a view has started (true) or stopped (false) showing it.
   */
  public void setIsDisplayed(boolean isDisplayed) {
    synchronized (this) {
      if (isDisplayed) {
        displayRefCount++;
        hasBeenDisplayed = true;
      } else {
        displayRefCount--;
      }
    }
    checkState();
  }

  /**
   * Tells the drawable that a cache has started (true) or stopped (false) holding it.
   */
  public void setIsCached(boolean isCached) {
    synchronized (this) {
      if (isCached) {
        cacheRefCount++;
      } else {
        cacheRefCount--;
      }
    }
    checkState();
  }

  private synchronized void checkState() {
    if (cacheRefCount <= 0 && displayRefCount <= 0 && hasBeenDisplayed && hasValidBitmap()) {
      getBitmap().recycle();
    }
  }

  private synchronized boolean hasValidBitmap() {
    Bitmap bitmap = getBitmap();
    return bitmap != null && !bitmap.isRecycled();
  }
}
