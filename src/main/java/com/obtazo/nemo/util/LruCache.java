package com.obtazo.nemo.util;

/**
 * The platform LRU cache under this package's name.
 */
public class LruCache<K, V> extends android.util.LruCache<K, V> {

  public LruCache(int maxSize) {
    super(maxSize);
  }
}
