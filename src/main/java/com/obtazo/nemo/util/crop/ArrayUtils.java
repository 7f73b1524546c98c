/*
 * Small helpers for String and Object arrays and a hashed intersection of MediaItem lists.
 */
package com.obtazo.nemo.util.crop;

import java.util.ArrayList;
import java.util.Arrays;

public final class ArrayUtils {
  public static final String[] addAll(String[] dst, final String[] src) {
    if (dst == null && src == null) return null;
    // When one side is null, the other array itself is returned, not a copy.
    if (dst == null) return src;
    if (src == null) return dst;
    int n1 = dst.length;
    int n2 = src.length;
    final String[] result = new String[n1+n2];
    int i;
    for (i = 0; i < n1; ++i) result[i] = dst[i];
    for (i = 0; i < n2; ++i) result[n1 + i] = src[i];
    return result;
  }

  public static void clear(final Object[] array) {
    final int n = array.length;
    for (int i = 0; i < n; i++) array[i] = null;
  }

  public static final void computeSortedIntersection(ArrayList<MediaItem> set1, ArrayList<MediaItem> set2, int maxResults,
      ArrayList<MediaItem> result, MediaItem[] hash) {
    // The slot index is hashCode & (length - 1), so with 16 slots it is hashCode & 15.
    int hashLength = hash.length - 1;
    // At most twice as many set2 items as there are slots are hashed, and colliding items
    // overwrite earlier ones.
    int count = Math.min(set2.size(), hash.length * 2);

    // Put items into hash map
    for (int i = 0; i < count; i++) {
      final MediaItem item = set2.get(i);
      if (item != null) {
        hash[item.hashCode() & hashLength] = item;
      }
    }

    // Get items in the intersection of two sets
    int n = set1.size();
    for (int i = 0; i < n; ++i) {
      final MediaItem item1 = set1.get(i);
      if (item1 == null) continue;
      final MediaItem item2 = hash != null ? hash[item1.hashCode() & hashLength] : null;
      // A slot item with the same hash code and a valid mId matches at once. Otherwise set2 is
      // scanned when the slot held another item or part of set2 was never hashed.
      if ((item2 != null && item2.mId != -1 && item2.hashCode() == item1.hashCode())
          || ((item2 != null || count < set2.size()) && contains(set2, item1))) {
        result.add(item1);
        // Results keep set1's order. A maxResults of 0 or less never reaches 0 here, so it sets no
        // limit.
        if (--maxResults == 0) break;
      }
    }

    // Clear hash map
    Arrays.fill(hash, null);
  }
  public static final boolean contains(final ArrayList<MediaItem> items, final MediaItem item) {
    int n = items.size();
    // Items with mId -1 never match, and other items match on hash code alone.
    if( item.mId != -1 ) {
      for (int i = 0; i < n; ++i) {
        MediaItem it = items.get(i);
        if (item.hashCode()==it.hashCode()) return true;
      }
    }
    return false;
  }
  public static final boolean contains(final Object[] array, final Object o) {
    if (o != null) {
      int n = array.length;
      for (int i = 0; i < n; ++i) {
        if (o.equals(array[i])) return true;
      }
    }
    return false;
  }
}
