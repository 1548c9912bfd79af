package com.bellavik.tvquiz;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.bellavik.tvquiz";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 17;
    public static final String VERSION_NAME = "0.5.1";
    // The vendor's server; the system property tvquiz.server points it at another host (a stand-in).
    public static final String SITE_BASE = System.getProperty("tvquiz.server", "http://203.0.113.10:8686");
    public static final String H5_BASE = SITE_BASE + "/h5";
    public static final String LICENSE_SERVER = SITE_BASE + "/prod-api";
    public static final String PROMO_CODE = "666888";
    // ECDSA P-256 public key (base64 SPKI DER) used to verify licenses.
    public static final String LICENSE_PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEqoguhGZqwhvX6Dv9LcrV6+RhdidAu+zP6bzN5+yRqDOYJihM9q561CtwRVrijzh9pE2V002wxYCrGlBNnFAg8Q==";
    public static final String UPDATE_URL = SITE_BASE + "/download/tvquiz.json";
}
