package com.zendenex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zendenex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "noovpn3";
  public static final int VERSION_CODE = 83;
  public static final String VERSION_NAME = "1.2.4";
  public static final boolean openvpn3 = false;
}
