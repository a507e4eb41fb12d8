/*
 * Caches the Firebase Cloud Messaging registration token in private preferences. It can also ask
 * Firebase for a fresh token and report the result through a callback. Fresh tokens are stored as
 * they arrive. When Firebase is not initialized or the request gives nothing usable, the cached
 * value is reported instead. That value is an empty string if no token was ever stored.
 */
package com.evberen.agent.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

public final class PushTokenManager {
    private static final String PREFS_NAME = "xpay_push";
    private static final String KEY_FCM_TOKEN = "fcm_token";

    public interface TokenCallback {
        void onToken(String token);
    }

    private PushTokenManager() {
    }

    public static String getCachedToken(Context context) {
        return prefs(context).getString(KEY_FCM_TOKEN, "");
    }

    /**
     * Blank tokens are ignored, so a good cached token is never overwritten with an empty one.
     */
    public static void storeToken(Context context, String token) {
        String normalized = normalize(token);
        if (normalized.isEmpty()) {
            return;
        }
        prefs(context).edit().putString(KEY_FCM_TOKEN, normalized).apply();
    }

    /**
     * The callback is always invoked exactly once. It runs synchronously when Firebase is
     * unavailable, and later from the task listener otherwise. A failed or empty fetch reports the
     * cached token.
     */
    public static void refreshToken(Context context, TokenCallback callback) {
        if (!isFirebaseAvailable(context)) {
            callback.onToken(getCachedToken(context));
            return;
        }
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            String resolved = "";
            if (task.isSuccessful()) {
                resolved = normalize(task.getResult());
                if (!resolved.isEmpty()) {
                    storeToken(context, resolved);
                }
            }
            callback.onToken(resolved.isEmpty() ? getCachedToken(context) : resolved);
        });
    }

    /**
     * A runtime exception from the lookup is treated the same as having no initialized Firebase
     * app.
     */
    private static boolean isFirebaseAvailable(Context context) {
        try {
            return !FirebaseApp.getApps(context).isEmpty();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
