package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

/**
 * Replacement for Firebase's app registry, which is not served here: like the SDK, the default app
 * is set up from the app's google_app_id resource, and there is none without it.
 */
public final class FirebaseApp {
    private static FirebaseApp defaultApp;

    private FirebaseApp() {
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        int appId = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        if (defaultApp == null && appId != 0 && !context.getString(appId).isEmpty()) {
            defaultApp = new FirebaseApp();
        }
        return defaultApp == null ? Collections.emptyList() : Collections.singletonList(defaultApp);
    }
}
