/*
 * Stand-in for Fabric's SilentLogger (io.fabric.sdk.android.SilentLogger): the logger for
 * Fabric's own messages that drops them all.
 */
package io.fabric.sdk.android;

/** Drops every message of Fabric itself (messages of the kits still reach the log). */
public class SilentLogger {

    public SilentLogger() {
    }

    public void log(int priority, String tag, String msg) {
        // Silent by design.
    }
}
