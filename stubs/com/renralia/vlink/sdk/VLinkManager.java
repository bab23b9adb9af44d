// Stand-in for the maker's VLink SDK (VLinkManager): terminal ids and user reports through the
// stand-in server (GET {standin.server}vlink/unique_id and vlink/access), kept in the SDK's
// preferences (see VLinkUtil). The id request sends the device's ANDROID_ID, which outlives a wipe
// of the app's data, so the server can answer the same VID3 for the same device.
package com.renralia.vlink.sdk;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Network calls run one after another on a single background thread, so a report made right
 * after an id request uses the new VID1. Getters read the stored values at once ("" when none).
 */
public class VLinkManager {

    private static final String TAG = "VLinkManager";
    private static final String KEY_VID1 = "unique_id";
    private static final String KEY_VID3 = "vid3";
    private static final String KEY_API_RESULT = "access_result";
    private static final String KEY_ACCD = "accd";
    private static final int TIMEOUT_MS = 10 * 1000;

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, TAG);
                    t.setDaemon(true);
                    return t;
                }
            });

    /** Gets a new VID1 and the device's VID3 from the server and stores them. */
    public static void accessGetUniqueID(Context context, final String platformId,
                                         final String contentsId) {
        final Context app = context.getApplicationContext();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String device = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
                    JSONObject json = getJson("vlink/unique_id?platform_id=" + enc(platformId)
                            + "&contents_id=" + enc(contentsId) + "&android_id=" + enc(device));
                    VLinkUtil.putPreferences(app, KEY_VID1, json.getString("vid1"));
                    VLinkUtil.putPreferences(app, KEY_VID3, json.getString("vid3"));
                } catch (Exception e) {
                    Log.w(TAG, "unique id request failed", e);
                }
            }
        });
    }

    /** Reports the user (with the stored VID1) and stores the answer and its accd. */
    public static void accessVLinkAPI(Context context, final String platformId,
                                      final String contentsId, final String snsId) {
        final Context app = context.getApplicationContext();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = getJson("vlink/access?platform_id=" + enc(platformId)
                            + "&contents_id=" + enc(contentsId) + "&sns_id=" + enc(snsId)
                            + "&vid1=" + enc(VLinkUtil.getPreferences(app, KEY_VID1)));
                    VLinkUtil.putPreferences(app, KEY_API_RESULT, json.getString("result"));
                    VLinkUtil.putPreferences(app, KEY_ACCD, json.optString("accd", ""));
                } catch (Exception e) {
                    Log.w(TAG, "access request failed", e);
                }
            }
        });
    }

    public static String getTerminalKey(Context context) {
        return VLinkUtil.getPreferences(context, KEY_VID1);
    }

    public static String getVIDv3(Context context) {
        return VLinkUtil.getPreferences(context, KEY_VID3);
    }

    public static String getVLinkAccd(Context context) {
        return VLinkUtil.getPreferences(context, KEY_ACCD);
    }

    public static void deleteAccessVLinkAPIResult(Context context) {
        VLinkUtil.deletePreferences(context, KEY_API_RESULT);
    }

    public static void deleteVLinkAccd(Context context) {
        VLinkUtil.deletePreferences(context, KEY_ACCD);
    }

    private static JSONObject getJson(String pathAndQuery) throws Exception {
        String base = System.getProperty("standin.server", "http://localhost:18080/");
        if (!base.endsWith("/")) {
            base += "/";
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            try {
                return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String enc(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
