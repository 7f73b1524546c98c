package com.obtazo.nemo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obtazo.nemo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 868;
  public static final String VERSION_NAME = "";
  public static final String SERVER_TYPE = "PRODUCTION";
}
