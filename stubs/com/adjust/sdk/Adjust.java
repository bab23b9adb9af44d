/*
 * Stand-in for the Adjust SDK 4.x entry point (com.adjust.sdk.Adjust): attribution calls are
 * written to android.util.Log instead of being sent.
 */
package com.adjust.sdk;

import android.util.Log;

/** Static entry point: start with a config, follow activity resume/pause, track events. */
public final class Adjust {

    private static final String TAG = "Adjust";

    private static AdjustConfig config;

    private Adjust() {
    }

    /** Starts the SDK with the config (a later call replaces it); an invalid config is refused. */
    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        if (adjustConfig == null || !adjustConfig.isValid()) {
            Log.e(TAG, "invalid config, SDK not started");
            return;
        }
        config = adjustConfig;
        log(Log.INFO, "started, app token " + config.getAppToken()
                + ", environment " + config.getEnvironment());
    }

    public static synchronized void onResume() {
        log(Log.VERBOSE, "resumed");
    }

    public static synchronized void onPause() {
        log(Log.VERBOSE, "paused");
    }

    /** Logs the event token, its callback parameters and its revenue. */
    public static synchronized void trackEvent(AdjustEvent event) {
        if (event == null || event.getEventToken() == null || event.getEventToken().isEmpty()) {
            Log.e(TAG, "event without token dropped");
            return;
        }
        if (config == null) {
            Log.w(TAG, "tracking before onCreate");
        }
        log(Log.INFO, "track " + event);
    }

    /** Writes at the given priority unless the config's log level is above it. */
    private static void log(int priority, String msg) {
        int min = config != null ? config.getLogLevel().getAndroidLogLevel() : Log.INFO;
        if (priority >= min) {
            Log.println(priority, TAG, msg);
        }
    }
}
