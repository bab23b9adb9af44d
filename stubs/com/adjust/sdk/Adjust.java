/*
 * Stand-in for the Adjust SDK 4.x entry point (com.adjust.sdk.Adjust), ad attribution: calls are
 * written to android.util.Log instead of being sent.
 */
package com.adjust.sdk;

import android.util.Log;

public final class Adjust {

    private static final String TAG = "Adjust";

    private Adjust() {
    }

    public static void onCreate(AdjustConfig config) {
        Log.i(TAG, "started, app token " + config.appToken + ", environment " + config.environment);
    }

    public static void onResume() {
        Log.v(TAG, "resumed");
    }

    public static void onPause() {
        Log.v(TAG, "paused");
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i(TAG, "track " + event);
    }
}
