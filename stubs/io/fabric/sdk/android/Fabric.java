/*
 * Stand-in for the Fabric SDK entry point (io.fabric.sdk.android.Fabric): starts the kits it is
 * built with (the Crashlytics stand-in) and sends nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Holds the started kits. */
public class Fabric {

    private static Fabric singleton;

    private final Context context;
    private final List<Object> kits;
    private final SilentLogger logger;

    private Fabric(Context context, List<Object> kits, SilentLogger logger) {
        this.context = context;
        this.kits = Collections.unmodifiableList(kits);
        this.logger = logger;
    }

    /** Starts the kits of the given instance and keeps it (a later call replaces it). */
    public static synchronized Fabric with(Fabric fabric) {
        singleton = fabric;
        for (Object kit : fabric.kits) {
            if (kit instanceof Crashlytics) {
                Crashlytics.register((Crashlytics) kit);
            }
        }
        fabric.log(Log.INFO, "started with " + fabric.kits.size() + " kit(s)");
        return fabric;
    }

    public static synchronized boolean isInitialized() {
        return singleton != null;
    }

    public Context getContext() {
        return context;
    }

    public List<Object> getKits() {
        return kits;
    }

    private void log(int priority, String msg) {
        if (logger != null) {
            logger.log(priority, "Fabric", msg);
        } else {
            Log.println(priority, "Fabric", msg);
        }
    }

    /** Builds a Fabric instance: context, kits and the logger for Fabric's own messages. */
    public static class Builder {
        private final Context context;
        private final List<Object> kits = new ArrayList<Object>();
        private SilentLogger logger;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            this.context = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
        }

        public Builder kits(Object... kits) {
            Collections.addAll(this.kits, kits);
            return this;
        }

        public Builder logger(SilentLogger logger) {
            this.logger = logger;
            return this;
        }

        public Fabric build() {
            return new Fabric(context, kits, logger);
        }
    }
}
