package com.adjust.sdk;

/**
 * Stand-in for the Adjust ad-attribution SDK, which is not served here: set-up does nothing, so
 * the app's own start runs as it does with the SDK.
 */
public final class Adjust {
    private Adjust() {
    }

    public static void initSdk(AdjustConfig config) {
    }
}
