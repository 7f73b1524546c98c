/* Stand-in for Google Maps v1's controller: moves the stand-in map's centre and zoom. */
package com.google.android.maps;

public class MapController {
  private final MapView mapView;

  MapController(MapView mapView) {
    this.mapView = mapView;
  }

  public void animateTo(GeoPoint point) {
    setCenter(point);
  }

  public void setCenter(GeoPoint point) {
    mapView.center = point;
    mapView.invalidate();
  }

  public int setZoom(int zoomLevel) {
    mapView.zoomLevel = Math.max(1, Math.min(21, zoomLevel));
    mapView.invalidate();
    return mapView.zoomLevel;
  }

  /** Picks the largest zoom at which the span fits the world's 360 degrees halved per level. */
  public void zoomToSpan(int latSpanE6, int lonSpanE6) {
    int span = Math.max(Math.max(latSpanE6, lonSpanE6), 1);
    int zoom = 1;
    while (zoom < 21 && (360000000L >> zoom) > span) {
      zoom++;
    }
    setZoom(zoom);
  }
}
