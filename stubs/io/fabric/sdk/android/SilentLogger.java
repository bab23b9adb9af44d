/*
 * Stand-in for Fabric's SilentLogger (io.fabric.sdk.android.SilentLogger): the logger that keeps
 * Fabric's own messages quiet.
 */
package io.fabric.sdk.android;

public class SilentLogger {
}
