package com.obtazo.nemo.storage.aws;

import com.obtazo.nemo.client.ServerType;
import com.obtazo.nemo.util.Pref;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Times anonymous downloads from each regional S3 end point (a GET of "http://endpoint/bucket/";
 * any HTTP answer counts as reached, only network failures count as failed) and stores the
 * fastest in Pref "s3EndPoint". A failed pick sets the next pick time by a growing backoff.
 */
public class S3EndPointPicker {

  private static final String DEFAULT_END_POINT = "s3.amazonaws.com";
  private static final String DEFAULT_BUCKET = "static.example";

  /** end point → { location, bucket } */
  private static final Map<String, String[]> END_POINTS = new LinkedHashMap<String, String[]>();

  static {
    END_POINTS.put(DEFAULT_END_POINT, new String[] { "US Standard", DEFAULT_BUCKET });
    END_POINTS.put("s3-ap-northeast-1.amazonaws.com", new String[] { "Tokyo", "static-ap-northeast-1.example" });
    END_POINTS.put("s3-ap-southeast-1.amazonaws.com", new String[] { "Singapore", "static-ap-southeast-1.example" });
    // With the nemo.server setting every storage call goes to the server it names: the one end point.
    String localServer = ServerType.localServer(null);
    if (localServer != null) {
      END_POINTS.clear();
      END_POINTS.put(localServer, new String[] { localServer, DEFAULT_BUCKET });
    }
  }

  private static final int PASSES = 3;
  private static final int TIMEOUT_MS = 10000;
  private static final long[] BACKOFF_MS = new long[] { 600000L, 1800000L, 3600000L, 10800000L, 21600000L,
      43200000L, 86400000L };

  private final Pref pref;

  public S3EndPointPicker(Pref pref) {
    this.pref = pref;
  }

  /**
   * The readable location of an end point, or the end point itself when unknown.
   */
  public static String getLocation(String s3EndPoint) {
    String[] info = END_POINTS.get(s3EndPoint);
    return info == null ? s3EndPoint : info[0];
  }

  /**
   * The bucket served at an end point; unknown end points serve the default bucket.
   */
  public static String getBucket(String s3EndPoint) {
    String[] info = END_POINTS.get(s3EndPoint);
    return info == null ? DEFAULT_BUCKET : info[1];
  }

  /**
   * Picks and stores the fastest end point; returns false (and schedules a retry) when the
   * network was too unstable to tell.
   */
  public boolean startPick() {
    List<Map<String, Long>> passes;
    try {
      passes = doStartPick();
    } catch (S3EndPointPickUnstableException e) {
      int index = pref.getPickS3EndPointBackOffIndex();
      pref.setNextPickS3EndPointTime(System.currentTimeMillis() + BACKOFF_MS[Math.min(index, BACKOFF_MS.length - 1)]);
      pref.setPickS3EndPointBackOffIndex(Math.min(index + 1, BACKOFF_MS.length - 1));
      return false;
    }
    String best = null;
    long bestTotal = Long.MAX_VALUE;
    for (String endPoint : END_POINTS.keySet()) {
      long total = 0;
      for (Map<String, Long> pass : passes) {
        total += pass.get(endPoint);
      }
      if (total < bestTotal) {
        bestTotal = total;
        best = endPoint;
      }
    }
    pref.setS3EndPoint(best);
    pref.setPickS3EndPointBackOffIndex(0);
    pref.setNextPickS3EndPointTime(0);
    return true;
  }

  /**
   * One map per pass: end point → download time in ms (a failure counts as the timeout). Throws
   * when more than half of all downloads failed.
   */
  public List<Map<String, Long>> doStartPick() throws S3EndPointPickUnstableException {
    List<Map<String, Long>> passes = new ArrayList<Map<String, Long>>();
    int failures = 0;
    for (int i = 0; i < PASSES; i++) {
      Map<String, Long> pass = new LinkedHashMap<String, Long>();
      for (String endPoint : END_POINTS.keySet()) {
        long start = System.currentTimeMillis();
        if (probe(endPoint)) {
          pass.put(endPoint, System.currentTimeMillis() - start);
        } else {
          failures++;
          pass.put(endPoint, (long) TIMEOUT_MS);
        }
      }
      passes.add(pass);
    }
    if (failures * 2 > PASSES * END_POINTS.size()) {
      throw new S3EndPointPickUnstableException();
    }
    return passes;
  }

  private static boolean probe(String endPoint) {
    HttpURLConnection connection = null;
    InputStream in = null;
    try {
      connection = (HttpURLConnection) new URL("http://" + endPoint + "/" + getBucket(endPoint) + "/").openConnection();
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      connection.setUseCaches(false);
      in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
      if (in != null) {
        IOUtils.toByteArray(in);
      }
      return true;
    } catch (IOException e) {
      return false;
    } finally {
      IOUtils.closeQuietly(in);
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
