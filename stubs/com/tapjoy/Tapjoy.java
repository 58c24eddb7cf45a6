// Stand-in for the Tapjoy SDK (not served on Maven Central); it has no network, so requests fail
// as they would offline.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Hashtable;

public class Tapjoy {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Tapjoy() {
    }

    /** Connects when a key is given, otherwise fails; the answer is posted to the main looper. */
    public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
        boolean ok = !TextUtils.isEmpty(sdkKey);
        MAIN.post(() -> {
            if (ok) {
                listener.onConnectSuccess();
            } else {
                listener.onConnectFailure();
            }
        });
        return ok;
    }

    /** Nothing here shows content or reports for a user, so neither is kept. */
    public static void setActivity(Activity activity) {
    }

    public static void setUserID(String id) {
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(listener);
    }
}
