/*
 * Stand-in for Google Maps v1's itemized overlay: keeps the items the subclass supplies and the
 * box around them (centre and spans in microdegrees).
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
  /**
   * The marker is only kept, and nothing in this stub draws the items, unlike Google Maps v1,
   * whose ItemizedOverlay draws each item's marker over the map.
   */
  private final Drawable defaultMarker;
  private final List<Item> items = new ArrayList<>();

  public ItemizedOverlay(Drawable defaultMarker) {
    this.defaultMarker = defaultMarker;
  }

  protected static Drawable boundCenterBottom(Drawable marker) {
    marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth() / 2, 0);
    return marker;
  }

  protected abstract Item createItem(int i);

  public abstract int size();

  protected final void populate() {
    items.clear();
    for (int i = 0; i < size(); i++) {
      items.add(createItem(i));
    }
  }

  protected boolean onTap(int index) {
    return false;
  }

  public GeoPoint getCenter() {
    if (items.isEmpty()) {
      return new GeoPoint(0, 0);
    }
    return new GeoPoint((minLat() + maxLat()) / 2, (minLon() + maxLon()) / 2);
  }

  public int getLatSpanE6() {
    return items.isEmpty() ? 0 : maxLat() - minLat();
  }

  public int getLonSpanE6() {
    return items.isEmpty() ? 0 : maxLon() - minLon();
  }

  private int minLat() {
    int min = Integer.MAX_VALUE;
    for (Item item : items) {
      min = Math.min(min, item.getPoint().getLatitudeE6());
    }
    return min;
  }

  private int maxLat() {
    int max = Integer.MIN_VALUE;
    for (Item item : items) {
      max = Math.max(max, item.getPoint().getLatitudeE6());
    }
    return max;
  }

  private int minLon() {
    int min = Integer.MAX_VALUE;
    for (Item item : items) {
      min = Math.min(min, item.getPoint().getLongitudeE6());
    }
    return min;
  }

  private int maxLon() {
    int max = Integer.MIN_VALUE;
    for (Item item : items) {
      max = Math.max(max, item.getPoint().getLongitudeE6());
    }
    return max;
  }
}
