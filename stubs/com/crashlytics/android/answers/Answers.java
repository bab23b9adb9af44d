/*
 * Stand-in for the Answers analytics kit (com.crashlytics.android.answers.Answers): custom
 * events are written to android.util.Log instead of being sent.
 */
package com.crashlytics.android.answers;

import android.util.Log;

/** Receives the app's custom analytics events. */
public class Answers {

    private static final String TAG = "Answers";
    private static Answers instance;

    public static synchronized Answers getInstance() {
        if (instance == null) {
            instance = new Answers();
        }
        return instance;
    }

    /** Logs the event's name and attributes, e.g. "PushNotification {message=hi, from=x}". */
    public void logCustom(CustomEvent event) {
        Log.i(TAG, event.getCustomType() + " " + event.getCustomAttributes());
    }
}
