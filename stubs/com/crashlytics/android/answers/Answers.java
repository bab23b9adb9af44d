/*
 * Stand-in for the Answers analytics kit (com.crashlytics.android.answers.Answers): custom
 * events are written to android.util.Log instead of being sent.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
