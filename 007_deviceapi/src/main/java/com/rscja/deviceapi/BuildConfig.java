package com.rscja.deviceapi;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.rscja.deviceapi";
  @Deprecated
  public static final String APPLICATION_ID = "com.rscja.deviceapi";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "11.0.1.M";
  public static final String Version = "ver20210618";
}
