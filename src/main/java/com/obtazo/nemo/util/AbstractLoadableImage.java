package com.obtazo.nemo.util;

import com.obtazo.nemo.util.bitmap.DiskCacheStrategy;

/**
 * Base of the images ImageLoader loads. Equality and hash code come from keyEquals and
 * keyHashCode, so each subclass states what makes two images the same cache entry. By default an
 * image is never "still loading", shows no loading animation, is not kept on disk, and clears the
 * view until it is loaded.
 */
public abstract class AbstractLoadableImage implements LoadableImage {

  public abstract boolean keyEquals(Object obj);

  public abstract int keyHashCode();

  @Override
  public final boolean equals(Object obj) {
    return keyEquals(obj);
  }

  @Override
  public final int hashCode() {
    return keyHashCode();
  }

  @Override
  public boolean isLoading() {
    return false;
  }

  @Override
  public boolean showLoadingAnimation() {
    return false;
  }

  @Override
  public DiskCacheStrategy getDiskCacheStrategy() {
    return DiskCacheStrategy.NONE;
  }

  @Override
  public boolean clearViewIfNotYetLoaded() {
    return true;
  }

  /**
   * The drawable shown when the image cannot be had; 0 for none.
   */
  public int imageMissingResourceId() {
    return 0;
  }
}
