package com.obtazo.nemo.util;

import com.amazonaws.SDKGlobalConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The offset between the server clock and this device's clock, taken from the server time that
 * last arrived (heartbeat answers, storage errors). The storage client signs its requests with the
 * corrected time.
 */
public final class ServerTime {

  private static final ServerTime INSTANCE = new ServerTime();

  private volatile long offset;
  private volatile boolean adjusted;

  private ServerTime() {
  }

  public static ServerTime getInstance() {
    return INSTANCE;
  }

  /**
   * Takes serverMillis as the server's time now.
   */
  public void setFrameReceiveTime(long serverMillis) {
    offset = serverMillis - System.currentTimeMillis();
    adjusted = true;
    // The AWS SDK takes the device clock minus the server clock, in seconds.
    SDKGlobalConfiguration.setGlobalTimeOffset((int) (-offset / 1000));
  }

  public boolean neverAdjusted() {
    return !adjusted;
  }

  private long currentTimeMillis() {
    return System.currentTimeMillis() + offset;
  }

  @Override
  public String toString() {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    return format.format(new Date(currentTimeMillis())) + " (offset " + offset + " ms" + (adjusted ? "" : ", never adjusted") + ")";
  }
}
