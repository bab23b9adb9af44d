/*
 * Stand-in for the Shutterbug image loader (com.applidium.shutterbug.utils.ShutterbugManager):
 * a small working replacement that downloads an image off the main thread, decodes it with
 * BitmapFactory, keeps it in an in-memory cache keyed by URL and reports on the main thread.
 */
package com.applidium.shutterbug.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Shared image loader: download(url, listener) answers from the cache or the network. */
public class ShutterbugManager {

    private static final String TAG = "ShutterbugManager";
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;

    /** Receives the result of one download, on the main thread. */
    public interface ShutterbugManagerListener {
        void onImageSuccess(ShutterbugManager imageManager, Bitmap bitmap, String url);

        void onImageFailure(ShutterbugManager imageManager, String url);
    }

    private static ShutterbugManager sharedImageManager;

    private final Context context;
    private final LruCache<String, Bitmap> cache;
    private final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        }
    });

    private ShutterbugManager(Context context) {
        this.context = context;
        // An eighth of the heap, counted in KiB.
        int maxKb = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(Math.max(maxKb, 1024)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    /**
     * The one shared instance of the running application (created on first use; a new
     * application, as in a new test, gets a fresh instance with an empty cache).
     */
    public static synchronized ShutterbugManager getSharedImageManager(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sharedImageManager == null || sharedImageManager.context != app) {
            if (sharedImageManager != null) {
                sharedImageManager.executor.shutdown();
            }
            sharedImageManager = new ShutterbugManager(app);
        }
        return sharedImageManager;
    }

    /**
     * Loads the image at url and calls the listener on the main thread: onImageSuccess with the
     * bitmap, or onImageFailure when the download or decoding fails.
     */
    public void download(final String url, final ShutterbugManagerListener listener) {
        if (url == null || listener == null) {
            if (listener != null) {
                deliverFailure(url, listener);
            }
            return;
        }
        Bitmap cached = cache.get(url);
        if (cached != null) {
            deliverSuccess(cached, url, listener);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = fetch(url);
                if (bitmap != null) {
                    cache.put(url, bitmap);
                    deliverSuccess(bitmap, url, listener);
                } else {
                    deliverFailure(url, listener);
                }
            }
        });
    }

    /** Downloads and decodes; null on any failure. */
    private Bitmap fetch(String url) {
        URLConnection connection = null;
        try {
            connection = new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                http.setInstanceFollowRedirects(true);
                int code = http.getResponseCode();
                if (code < 200 || code >= 300) {
                    Log.w(TAG, "HTTP " + code + " for " + url);
                    return null;
                }
            }
            InputStream in = new BufferedInputStream(connection.getInputStream());
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    Log.w(TAG, "not an image: " + url);
                }
                return bitmap;
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "download failed: " + url + ": " + e);
            return null;
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    private void deliverSuccess(final Bitmap bitmap, final String url,
            final ShutterbugManagerListener listener) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                listener.onImageSuccess(ShutterbugManager.this, bitmap, url);
            }
        });
    }

    private void deliverFailure(final String url, final ShutterbugManagerListener listener) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                listener.onImageFailure(ShutterbugManager.this, url);
            }
        });
    }

    /** Runs at once when already on the main thread, else posts to it. */
    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
