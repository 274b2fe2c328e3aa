package com.brilezo.app;

/**
 * Costanti di build.
 */
public final class BuildConfig {

    // URL del sito.
    public static final String SITE_URL = "https://www.portal.example";

    // Info di build.
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.brilezo.app";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.1";
}
