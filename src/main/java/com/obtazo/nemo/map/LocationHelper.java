/*
 * Static helpers for the map features. They convert between the microdegree GeoPoint and
 * degree-based Location and Address, format the static map picture URL for a location message, and
 * start the show-location and location-picker screens.
 */
package com.obtazo.nemo.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.obtazo.nemo.client.ServerType;
import com.obtazo.nemo.message.model.LocationMessage;

import java.util.Locale;

/**
 * Conversions between the location types, the static map picture of a location message and the
 * intents of the map screens.
 */
public final class LocationHelper {

  private static final String GOOGLE_MAPS_V1_API_KEY = "YOUR_GOOGLE_MAPS_V1_API_KEY";
  /** The stand-in server answers it when nemo.server names one (see ServerType.localServer). */
  private static final String STATIC_MAP_URL = (ServerType.localServer(null) != null ? "http://" : "https://")
      + ServerType.localServer("maps.googleapis.com") + "/maps/api/staticmap"
      + "?center=%1$f,%2$f&zoom=%3$d&size=%4$dx%5$d&markers=%1$f,%2$f&sensor=false";
  /**
   * GeoPoint stores microdegrees, so degrees are multiplied or divided by one million.
   */
  private static final double E6 = 1E6;

  private LocationHelper() {
  }

  public static String getGoogleMapsV1ApiKey() {
    return GOOGLE_MAPS_V1_API_KEY;
  }

  /**
   * Locale.US keeps a dot as the decimal mark. The latitude and longitude are used twice, once for
   * the centre and once for the marker. For example, latitude 25.5, longitude 121.25, zoom 15 and
   * a 300 by 200 map give
   * center=25.500000,121.250000&zoom=15&size=300x200&markers=25.500000,121.250000.
   */
  public static String getStaticMapUrl(LocationMessage message) {
    return String.format(Locale.US, STATIC_MAP_URL, message.getLatitude(), message.getLongitude(), message.getZoom(),
        message.getMapWidth(), message.getMapHeight());
  }

  public static void intentShowLocation(Context context, LocationMessage message) {
    // The message's location travels as intent extras. The intent is then aimed at
    // ShowLocationActivity.
    Intent intent = SharableLocation.fromMessage(message).createIntent();
    intent.setClass(context, ShowLocationActivity.class);
    context.startActivity(intent);
  }

  /** The context must be an activity: the picked location comes back to its onActivityResult. */
  public static void intentLocationPicker(Context context, int requestCode) {
    ((Activity) context).startActivityForResult(new Intent(context, LocationPickerActivity.class), requestCode);
  }

  public static Location geoPointToLocation(GeoPoint point) {
    Location location = new Location("");
    // For example, latitudeE6 25033000 divided by 1E6 gives 25.033 degrees.
    location.setLatitude(point.getLatitudeE6() / E6);
    location.setLongitude(point.getLongitudeE6() / E6);
    return location;
  }

  public static GeoPoint locationToGeoPoint(Location location) {
    // The int cast truncates toward zero. For example, 25.0330009 times 1E6 is 25033000.9, which
    // becomes 25033000, and -33.8688009 becomes -33868800. Precision below one microdegree is
    // dropped.
    return new GeoPoint((int) (location.getLatitude() * E6), (int) (location.getLongitude() * E6));
  }

  public static GeoPoint addressToGeoPoint(Address address) {
    // Converted the same way as locationToGeoPoint, with the same truncation.
    return new GeoPoint((int) (address.getLatitude() * E6), (int) (address.getLongitude() * E6));
  }
}
