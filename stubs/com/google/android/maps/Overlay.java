/* Stand-in for Google Maps v1's overlay: something drawn over the map. */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
  public void draw(Canvas canvas, MapView mapView, boolean shadow) {
  }
}
