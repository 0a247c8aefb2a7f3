package com.selrifen.www.selflearning;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selrifen.www.selflearning";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "re";
  public static final int VERSION_CODE = 2020042300;
  public static final String VERSION_NAME = "1.4.1";
  public static final String BASE_URL = "http://www.learning.example/";
}
