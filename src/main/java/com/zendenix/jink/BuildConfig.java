package com.zendenix.jink;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.zendenix.jink";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "masterFlavor";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "3.1.1";
}
