/*
 * Stand-in for the Crashlytics crash reporter (com.crashlytics.android.Crashlytics): no reports
 * are sent anywhere; what the app hands it is written to android.util.Log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";
    private static final Crashlytics instance = new Crashlytics();

    public final Core core = new Core();

    public static Crashlytics getInstance() {
        return instance;
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, TAG, tag + ": " + msg);
    }

    /** The part of the kit that holds the reports' user data. */
    public static class Core {
        public void setUserIdentifier(String identifier) {
            Log.i(TAG, "user identifier: " + identifier);
        }
    }
}
