package com.obtazo.nemo;

import com.obtazo.nemo.client.ServerType;

/**
 * Build-time configuration: the server environment, the app's protocol version and its flavor.
 */
public final class Constants {

  /**
   * LOCAL when the system property nemo.server names a server on this machine.
   */
  public static final ServerType SERVER_TYPE = ServerType.valueOf(ServerType.localServer(null) != null ? "LOCAL" : BuildConfig.SERVER_TYPE);

  public static final NemoVersion CURRENT_VERSION = NemoVersion.fromString("1.0." + BuildConfig.VERSION_CODE);

  private Constants() {
  }

  public static boolean isFullFlavor() {
    return "full".equals(BuildConfig.FLAVOR);
  }

  public static boolean isFlyFlavor() {
    return "fly".equals(BuildConfig.FLAVOR);
  }
}
