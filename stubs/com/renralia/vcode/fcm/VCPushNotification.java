// Stand-in for the maker's push library (vcode fcm, VCPushNotification): hands out this device's
// push token, a UUID-based token made once and kept in the library's preferences.
package com.renralia.vcode.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class VCPushNotification {

    private static final String PREFERENCES_NAME = "vcode_fcm";
    private static final String KEY_TOKEN = "token";

    /** Gives the device's push token to the delegate on the main thread. */
    public static void getRegisterId(Context context, final VCFirebaseInstanceIdDelegate delegate) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_TOKEN, "");
        if (stored.length() == 0) {
            stored = "standin-" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_TOKEN, stored).commit();
        }
        final String token = stored;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                delegate.onCompletedGetToken(token);
            }
        });
    }
}
