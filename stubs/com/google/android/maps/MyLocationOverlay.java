/*
 * Stand-in for Google Maps v1's "my location" overlay: while enabled it keeps the device's last
 * known location from the LocationManager.
 */
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay {
  private final LocationManager locationManager;
  private boolean enabled;

  public MyLocationOverlay(Context context, MapView mapView) {
    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  /**
   * Always true and subscribes to nothing, unlike Google Maps v1, which returns false when no
   * location provider could be enabled.
   */
  public boolean enableMyLocation() {
    enabled = true;
    return true;
  }

  public void disableMyLocation() {
    enabled = false;
  }

  public GeoPoint getMyLocation() {
    if (!enabled || locationManager == null) {
      return null;
    }
    Location best = null;
    try {
      for (String provider : locationManager.getProviders(true)) {
        Location location = locationManager.getLastKnownLocation(provider);
        if (location != null && (best == null || location.getTime() > best.getTime())) {
          best = location;
        }
      }
    } catch (SecurityException e) {
      return null;
    }
    return best == null ? null : new GeoPoint((int) (best.getLatitude() * 1E6), (int) (best.getLongitude() * 1E6));
  }
}
