// Stand-in for Google Play services' advertising id (ad service): the device does not limit ad tracking.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) {
        // Comme le service, il refuse le fil principal (l'appel bloque).
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("advertising id asked on the main thread");
        }
        // Tracking is never limited here; the real client returns the device's own setting.
        return new Info(false);
    }

    public static class Info {
        private final boolean limite;

        Info(boolean limite) {
            this.limite = limite;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limite;
        }
    }
}
