package com.quabetia.broadcastme;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quabetia.broadcastme";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final int VERSION_CODE = 28;
  // Field from default config.
  public static final String VERSION_NAME = "1.0.11";
}
