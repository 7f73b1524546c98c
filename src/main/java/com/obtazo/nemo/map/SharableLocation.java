/*
 * Holds an immutable, serializable location pick made of address, latitude, longitude and zoom. It
 * travels between activities as an Intent extra keyed by the class name. It is built either from a
 * picker result or from a received LocationMessage. It can send itself as location messages to
 * chat groups, turn into a microdegree GeoPoint for map display, or turn into a geo: URI for other
 * map apps.
 */
package com.obtazo.nemo.map;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.google.android.maps.GeoPoint;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.message.model.LocationMessage;
import com.obtazo.nemo.share.Sharable;

import java.io.Serializable;
import java.util.List;

public class SharableLocation implements Sharable, Serializable
{
  private static final long serialVersionUID = 2616139846486841843L;
  /**
   * Scale from degrees to the microdegree integers that GeoPoint takes.
   */
  private static int _1E6 = 1000000;

  /**
   * Reads the extra under the same key createIntent writes; returns null when the Intent has no
   * such extra.
   */
  public static SharableLocation fromIntent(Intent intent)
  {
    return (SharableLocation) intent.getSerializableExtra(SharableLocation.class.getName());
  }

  public static SharableLocation fromMessage(LocationMessage message)
  {
    return new SharableLocation(message.getAddress(), message.getLatitude(), message.getLongitude(), message.getZoom());
  }

  private final String address;
  private final int zoom;
  private final double latitude;
  private final double longitude;

  public SharableLocation(String address, double latitude, double longitude, int zoom)
  {
    this.address = address;
    this.zoom = zoom;
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public SharableLocation(String address, Location location, int zoom)
  {
    this(address, location.getLatitude(), location.getLongitude(), zoom);
  }

  public Intent createIntent()
  {
    Intent intent = new Intent();
    intent.putExtra(SharableLocation.class.getName(), this);
    return intent;
  }

  public final String getAddress()
  {
    return address;
  }

  public final GeoPoint getCenter()
  {
    // Truncates toward zero, e.g. latitude 37.4219999 becomes 37421999.
    return new GeoPoint((int) (latitude * _1E6), (int) (longitude * _1E6));
  }

  public final double getLatitude()
  {
    return latitude;
  }

  public final double getLongitude()
  {
    return longitude;
  }

  public final int getZoom()
  {
    return zoom;
  }

  @Override
  public boolean share(Context context, List<ChatGroup> groups)
  {
    // The analytics event is logged before sending, and the method reports success whatever the
    // send does.
    AnalyticsServices.getInstance().chattingSendLocationMessage(groups);
    NemoManagers.chattingManager.sendLocationMessages(groups, this);
    return true;
  }

  public Uri toUri()
  {
    // "geo:0,0?q=lat,lng(Label)&z=zoom"
    return Uri.parse(String.format("geo:0,0?q=%1$s,%2$s(%4$s)&z=%3$s", getLatitude(), getLongitude(), getZoom(), Uri.encode(getAddress())));
  }
}
