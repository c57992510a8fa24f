package com.talvazo.odionighalo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  // Fields from default config.
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.talvazo.odionighalo";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.2.4";
  public static final int VERSION_CODE = 35;
}
