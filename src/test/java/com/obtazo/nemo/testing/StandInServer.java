package com.obtazo.nemo.testing;

import server.NemoServer;

/**
 * Starts the stand-in server once for the test run, on free ports, and points the app at it through
 * its one setting, the system property nemo.server. Call it from @BeforeClass: the app reads the
 * setting when it starts.
 */
public final class StandInServer {

  private static NemoServer server;

  private StandInServer() {
  }

  public static synchronized NemoServer start() {
    if (server == null) {
      server = new NemoServer();
      try {
        server.start();
      } catch (java.io.IOException e) {
        throw new IllegalStateException(e);
      }
      System.setProperty("nemo.server", server.getAddress());
    }
    return server;
  }
}
