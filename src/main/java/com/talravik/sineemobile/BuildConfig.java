package com.talravik.sineemobile;

public final class BuildConfig {
   public static final String APPLICATION_ID = "com.talravik.sineemobile";
   public static final String BUILD_TYPE = "debug";
   public static final boolean DEBUG = Boolean.parseBoolean("true");
   public static final int VERSION_CODE = 5;
   public static final String VERSION_NAME = "2.6.0.0";
}
