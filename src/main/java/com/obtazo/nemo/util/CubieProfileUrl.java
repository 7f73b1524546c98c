package com.obtazo.nemo.util;

import android.net.Uri;

import com.obtazo.nemo.Constants;
import com.obtazo.nemo.NemoManagers;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The shareable link to a user's profile: home URL + "/u/" + cubie id, with the place it was
 * shared to ("t") and a check code over id and salt ("s"), e.g. http://home/u/alice?t=sms&s=1a2b3c4d.
 */
public final class CubieProfileUrl {

  public enum TrackingKey {
    twitter_dm, twitter_feed, facebook_wall, facebook_feed, sms, cubie_profile_intent_share, whatsapp, line
  }

  public static final class Part {
    private final String cubieId;
    private final TrackingKey trackingKey;

    Part(String cubieId, TrackingKey trackingKey) {
      this.cubieId = cubieId;
      this.trackingKey = trackingKey;
    }

    public String getCubieId() {
      return cubieId;
    }

    /**
     * Null when the link names no known place.
     */
    public TrackingKey getTrackingKey() {
      return trackingKey;
    }
  }

  private static final Pattern PATTERN = Pattern.compile("https?://[^/\\s]+/u/([\\w\\-.]+)(\\?.*)?");

  private CubieProfileUrl() {
  }

  /**
   * The link to the signed-in user's own profile.
   */
  public static String getUrl(TrackingKey trackingKey) {
    String cubieId = NemoManagers.pref.getUsername();
    return Constants.SERVER_TYPE.getHomeUrl("/u/" + Uri.encode(cubieId)) + "?t=" + trackingKey.name() + "&s=" + checkCode(cubieId);
  }

  /**
   * Null when the text is not a profile link or its check code does not match.
   */
  public static Part parse(String url) {
    if (url == null) {
      return null;
    }
    Matcher matcher = PATTERN.matcher(url.trim());
    if (!matcher.matches()) {
      return null;
    }
    String cubieId = matcher.group(1);
    Uri uri = Uri.parse(url.trim());
    if (!checkCode(cubieId).equals(uri.getQueryParameter("s"))) {
      return null;
    }
    TrackingKey trackingKey = null;
    String t = uri.getQueryParameter("t");
    if (t != null) {
      try {
        trackingKey = TrackingKey.valueOf(t);
      } catch (IllegalArgumentException e) {
        trackingKey = null;
      }
    }
    return new Part(cubieId, trackingKey);
  }

  private static String checkCode(String cubieId) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      digest.update(CubiePublicUrlSalt.BYTES);
      byte[] hash = digest.digest(cubieId.toLowerCase(java.util.Locale.US).getBytes("UTF-8"));
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < 4; i++) {
        sb.append(String.format("%02x", hash[i] & 0xff));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
