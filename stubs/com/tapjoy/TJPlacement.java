// Stand-in for the Tapjoy SDK (not served on Maven Central); it has no network, so requests fail
// as they would offline.
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

public class TJPlacement {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final TJPlacementListener listener;

    TJPlacement(TJPlacementListener listener) {
        this.listener = listener;
    }

    /** With no server to ask, the request fails. */
    public void requestContent() {
        MAIN.post(() -> listener.onRequestFailure(this, new TJError(-1, "no network")));
    }

    public boolean isContentAvailable() {
        return false;
    }

    public void showContent() {
        listener.onContentShow(this);
    }
}
