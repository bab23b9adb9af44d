/*
 * Stand-in for the Crashlytics crash reporter (com.crashlytics.android.Crashlytics): no reports
 * are sent anywhere; what the app hands it is written to android.util.Log.
 */
package com.crashlytics.android;

import android.util.Log;

/**
 * The crash-reporter "kit". The app registers one with Fabric.Builder.kits(new Crashlytics())
 * and later reaches it through getInstance().
 */
public class Crashlytics {

    static final String TAG = "Crashlytics";

    /** The kit Fabric.with registered, or a default one so that callers never get null. */
    private static Crashlytics instance;

    /** The part of the kit that holds the report's user data. */
    public final Core core = new Core();

    public Crashlytics() {
    }

    /** Returns the kit registered with Fabric, or a shared default kit when none was. */
    public static synchronized Crashlytics getInstance() {
        if (instance == null) {
            instance = new Crashlytics();
        }
        return instance;
    }

    /** Called by the Fabric stand-in when this kit is started. */
    public static synchronized void register(Crashlytics kit) {
        instance = kit;
        Log.i(TAG, "kit started");
    }

    /** Writes a breadcrumb line to the log, at the given android.util.Log priority. */
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, TAG, tag + ": " + msg);
    }

    /** Holds the user identifier attached to reports. */
    public static class Core {
        private String userIdentifier;

        public void setUserIdentifier(String identifier) {
            userIdentifier = identifier;
            Log.i(TAG, "user identifier: " + identifier);
        }

        public String getUserIdentifier() {
            return userIdentifier;
        }
    }
}
