// Stand-in for the maker's VLink SDK (VLinkUtil): access to the SDK's own SharedPreferences.
package com.renralia.vlink.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the SDK's preferences file "vlink_sdk". Missing values read as "".
 */
public class VLinkUtil {

    static final String PREFERENCES_NAME = "vlink_sdk";

    public static String getPreferences(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void deletePreferences(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }

    static void putPreferences(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
