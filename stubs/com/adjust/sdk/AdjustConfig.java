package com.adjust.sdk;

import android.content.Context;

/**
 * Stand-in for the Adjust SDK's configuration, which is not served here: it takes what the app
 * sets and keeps nothing, as the stand-in SDK does no tracking.
 */
public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";

    public AdjustConfig(Context context, String appToken, String environment) {
    }

    public void setLogLevel(LogLevel logLevel) {
    }
}
