package com.callania.unicornhorserun;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.callania.unicornhorserun";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 60060100;
  public static final String VERSION_NAME = "6.6.1";
}
