package com.selsaro.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selsaro.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "241130.1";
  public static final int VERSION_CODE = 2411301;
}
