package com.cyreno.PyramidFree;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.cyreno.PyramidFree";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "5.5.0.4633";
    public static final int VERSION_CODE = 4633;
}
