package com.eldatix.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.eldatix.app";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.9.21";
    public static final int VERSION_CODE = 31;
    public static final String BASE_HTTP = "https://portal.example";
    public static final String BASE_WS   = "wss://api.portal.example/ws";
}
