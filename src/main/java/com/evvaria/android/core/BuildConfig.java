package com.evvaria.android.core;

public final class BuildConfig {
  /** Whether the build is a debug build. */
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  /** The application ID. */
  public static final String APPLICATION_ID = "com.evvaria.android.core";
  /** The name of the build type. */
  public static final String BUILD_TYPE = "release";
  /** The name of the product flavor. */
  public static final String FLAVOR = "";
  /** The version code. */
  public static final int VERSION_CODE = 1585130400;
  /** The version name. */
  public static final String VERSION_NAME = "2.9.1";
}
