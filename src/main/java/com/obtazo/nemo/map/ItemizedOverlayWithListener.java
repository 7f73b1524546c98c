/*
 * Holds a list of map markers for a Maps v1 overlay and passes each tapped marker to an optional
 * listener. The overlay reads its items back through size and createItem, so every change to the
 * list must be followed by populate. All items share one marker drawable, whose bounds put its
 * bottom centre on each item's point.
 */
package com.obtazo.nemo.map;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Markers on the map, each drawn with the given marker bottom-centred on its point; a tap on one
 * is reported to the listener.
 */
public class ItemizedOverlayWithListener extends ItemizedOverlay<OverlayItem> {

  public interface OnOverlayItemTapListener {
    void onTap(OverlayItem item);
  }

  private final List<OverlayItem> items = new ArrayList<OverlayItem>();
  /**
   * May be null. Taps are then still consumed but reported to no one.
   */
  private final OnOverlayItemTapListener listener;

  public ItemizedOverlayWithListener(Drawable marker) {
    this(marker, null);
  }

  public ItemizedOverlayWithListener(Drawable marker, OnOverlayItemTapListener listener) {
    // boundCenterBottom sets the drawable's bounds so that its bottom-centre pixel sits on the
    // item's geographic point.
    super(boundCenterBottom(marker));
    this.listener = listener;
    // Called on the empty list as well, so the overlay's internal state matches size() before any
    // item is added.
    populate();
  }

  public void addOverlay(OverlayItem item) {
    items.add(item);
    // Without this call the overlay would not see the new item. It re-reads every item through
    // size and createItem.
    populate();
  }

  @Override
  protected OverlayItem createItem(int i) {
    return items.get(i);
  }

  @Override
  public int size() {
    return items.size();
  }

  @Override
  protected boolean onTap(int index) {
    if (listener != null) {
      listener.onTap(items.get(index));
    }
    // True marks the tap as handled even without a listener, so the map does not act on it
    // further.
    return true;
  }
}
