package com.example.frontend;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.example.frontend";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30402;
  public static final String VERSION_NAME = "3.4.2";
  public static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
}
