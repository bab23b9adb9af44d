/*
 * Stand-in for the Adjust SDK 4.x log level (com.adjust.sdk.LogLevel).
 */
package com.adjust.sdk;

public enum LogLevel {
    INFO
}
