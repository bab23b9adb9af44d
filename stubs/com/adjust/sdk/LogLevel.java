/*
 * Stand-in for the Adjust SDK 4.x log level (com.adjust.sdk.LogLevel).
 */
package com.adjust.sdk;

import android.util.Log;

/** How much the Adjust stand-in writes to the log; each level maps to an android.util.Log priority. */
public enum LogLevel {
    VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR),
    ASSERT(Log.ASSERT), SUPPRESS(Integer.MAX_VALUE);

    final int priority;

    LogLevel(int priority) {
        this.priority = priority;
    }

    /** The android.util.Log priority of this level. */
    public int getAndroidLogLevel() {
        return priority;
    }
}
