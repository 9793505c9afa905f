package com.galtanix.fish;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.galtanix.fish";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "a1001a1002a1003a1004a1005a1008";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "1.1.2";
}
