package com.obtazo.nemo.util.crop;

/**
 * One picture or video of an album, known by its media id; -1 when it has none. Items with the
 * same id hash the same.
 */
public class MediaItem {
  public long mId = -1;

  @Override
  public int hashCode() {
    return (int) (mId ^ (mId >>> 32));
  }
}
