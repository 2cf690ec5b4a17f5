package com.bellator.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bellator.mobile.compat";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "0.3.0-rc33";
  public static final String BELLATOR_BASE_URL = "https://backend.example/bellator";
}
