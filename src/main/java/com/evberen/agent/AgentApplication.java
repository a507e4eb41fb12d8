/*
 * Initializes the Adjust attribution SDK once when the process starts. If the configured app token
 * is empty, setup is skipped and only a log line is written. Otherwise it logs the start, how long
 * initialization took, and the log level it chose. That level is verbose in the sandbox
 * environment and suppressed in every other environment.
 */
package com.evberen.agent;

import android.app.Application;
import android.os.SystemClock;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;

public final class AgentApplication extends Application {
    private static final String TAG = "XPayAgent";

    @Override
    public void onCreate() {
        super.onCreate();
        initAdjust();
    }

    private void initAdjust() {
        String appToken = BuildConfig.ADJUST_APP_TOKEN;
        if (appToken.isEmpty()) {
            Log.i(TAG, "[adjust] init_skipped empty_app_token env=" + BuildConfig.ADJUST_ENVIRONMENT);
            return;
        }

        // Elapsed realtime is monotonic, so the logged duration is not distorted if the wall clock
        // changes during initialization.
        long startedAt = SystemClock.elapsedRealtime();
        Log.i(TAG, "[adjust] init_start env=" + BuildConfig.ADJUST_ENVIRONMENT);
        AdjustConfig adjustConfig = new AdjustConfig(
                this,
                appToken,
                BuildConfig.ADJUST_ENVIRONMENT
        );
        adjustConfig.setLogLevel(resolveAdjustLogLevel());
        Adjust.initSdk(adjustConfig);
        Log.i(TAG, "[adjust] init_done durationMs=" + (SystemClock.elapsedRealtime() - startedAt)
                + " logLevel=" + resolveAdjustLogLevel());
    }

    private LogLevel resolveAdjustLogLevel() {
        return AdjustConfig.ENVIRONMENT_SANDBOX.equals(BuildConfig.ADJUST_ENVIRONMENT)
                ? LogLevel.VERBOSE
                : LogLevel.SUPPRESS;
    }
}
