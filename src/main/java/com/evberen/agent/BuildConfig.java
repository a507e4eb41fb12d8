package com.evberen.agent;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.evberen.agent";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "aliProd";
    public static final int VERSION_CODE = 24;
    public static final String VERSION_NAME = "1.0.23";
    public static final String APP_ENV = "ali-prod";
    public static final String ADJUST_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";
    public static final String ADJUST_ENVIRONMENT = "production";
    public static final String DEFAULT_DOMAIN_PRIMARY = "https://domain-a.example";
    public static final String DEFAULT_DOMAIN_BACKUP_1 = "https://domain-b.example";
    public static final String DEFAULT_DOMAIN_BACKUP_2 = "https://domain-c.example";
    public static final String DEFAULT_DOMAIN_BACKUP_3 = "https://domain-a.example";
    public static final String DOMAIN_HEALTH_PATH = "/app-config.json";
    public static final int DOMAIN_HEALTH_TIMEOUT_MS = 3500;
}
