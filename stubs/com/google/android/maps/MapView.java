/*
 * Stand-in for Google Maps v1's map view (a renderer these machines don't have): a plain view
 * that keeps a centre point, a zoom level and its overlays, and draws the overlays.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
  GeoPoint center = new GeoPoint(0, 0);
  int zoomLevel = 1;
  private final List<Overlay> overlays = new ArrayList<>();
  private final MapController controller = new MapController(this);

  public MapView(Context context, String apiKey) {
    super(context);
  }

  public void setBuiltInZoomControls(boolean on) {
  }

  public MapController getController() {
    return controller;
  }

  public List<Overlay> getOverlays() {
    return overlays;
  }

  public int getZoomLevel() {
    return zoomLevel;
  }

  public GeoPoint getMapCenter() {
    return center;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    for (Overlay overlay : overlays) {
      overlay.draw(canvas, this, false);
    }
  }
}
