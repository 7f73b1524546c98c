package com.obtazo.nemo;

import com.obtazo.nemo.testing.StandInServer;

/**
 * The app as Robolectric starts it for every test (it picks this class by its name): the stand-in
 * server runs first and the app's setting points at it.
 */
public class TestNemoApplication extends NemoApplication {

  @Override
  public void onCreate() {
    StandInServer.start();
    super.onCreate();
  }
}
