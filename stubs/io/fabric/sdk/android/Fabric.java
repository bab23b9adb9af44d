/*
 * Stand-in for the Fabric SDK entry point (io.fabric.sdk.android.Fabric): builds and "starts" the
 * kits it is given by logging them; nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {

    private final Object[] kits;

    private Fabric(Object[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Fabric fabric) {
        Log.i("Fabric", "started with kits " + Arrays.toString(fabric.kits));
        return fabric;
    }

    public static class Builder {
        private Object[] kits = new Object[0];

        public Builder(Context context) {
        }

        public Builder kits(Object... kits) {
            this.kits = kits;
            return this;
        }

        public Builder logger(SilentLogger logger) {
            return this;
        }

        public Fabric build() {
            return new Fabric(kits);
        }
    }
}
