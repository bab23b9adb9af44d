// Stand-in for the maker's service check library (JsgServiceCheck): asks the stand-in server
// (GET {standin.server}servicecheck) whether the service is open and shows its own dialog when not.
package com.renralia.joshige.common.servicecheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Checks with the server whether the service is open for this app and user. A check that
 * succeeded less than CACHE_MS ago answers at once, unless onceForceCheck was called.
 */
public class JsgServiceCheck {

    /** Callback run on the main thread when the service is open. */
    public interface CompleteCheckInterface {
        void onCompleteCheck();
    }

    private static final String TAG = "JsgServiceCheck";
    private static final long CACHE_MS = 60 * 1000L;
    private static final int TIMEOUT_MS = 10 * 1000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String appId = "";
    private Drawable icon;
    private boolean isDebug;
    /** Time of the last check that found the service open; 0 = none. */
    private volatile long lastOpenAt;
    private volatile boolean forceNext;
    private AlertDialog dialog;

    public JsgServiceCheck() {
    }

    public void initJsgServiceCheck(String appId, Drawable icon, boolean isDebug) {
        this.appId = appId;
        this.icon = icon;
        this.isDebug = isDebug;
    }

    /** Makes the next serviceCheck ask the server even if a check succeeded lately. */
    public void onceForceCheck() {
        forceNext = true;
    }

    public void serviceCheck(final Activity activity, final String uaSuffix, final String snsId,
                             final CompleteCheckInterface callback) {
        if (!forceNext && lastOpenAt != 0
                && System.currentTimeMillis() - lastOpenAt < CACHE_MS) {
            callback.onCompleteCheck();
            return;
        }
        forceNext = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String closedMessage = askServer(uaSuffix, snsId);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (closedMessage == null) {
                            callback.onCompleteCheck();
                        } else {
                            showDialog(activity, closedMessage);
                        }
                    }
                });
            }
        }, TAG).start();
    }

    /** Closes the dialog shown for a closed service, if any. */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Returns null when the service is open (or the server could not be asked: network trouble is
     * the app's own error handling's job), else the server's message.
     */
    private String askServer(String uaSuffix, String snsId) {
        HttpURLConnection conn = null;
        try {
            String url = baseUrl() + "servicecheck?app_id=" + enc(appId) + "&sns_id=" + enc(snsId);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (uaSuffix != null && uaSuffix.length() > 0) {
                conn.setRequestProperty("User-Agent", uaSuffix);
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            JSONObject json = new JSONObject(read(conn.getInputStream()));
            if ("0".equals(json.getString("status"))) {
                lastOpenAt = System.currentTimeMillis();
                debug("open");
                return null;
            }
            debug("closed: " + json.optString("message"));
            return json.optString("message", "");
        } catch (Exception e) {
            Log.w(TAG, "service check failed, treated as open", e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void showDialog(final Activity activity, String message) {
        dismissDialog();
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // The user can only leave; BaseJsgServiceCheckActivity checks again on return.
        dialog = new AlertDialog.Builder(activity)
                .setIcon(icon)
                .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        activity.moveTaskToBack(true);
                    }
                })
                .create();
        dialog.show();
    }

    private void debug(String text) {
        if (isDebug) {
            Log.d(TAG, text);
        }
    }

    private static String baseUrl() {
        String base = System.getProperty("standin.server", "http://localhost:18080/");
        return base.endsWith("/") ? base : base + "/";
    }

    private static String enc(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    private static String read(InputStream in) throws IOException {
        try {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
