/*
 * Finds a device location and hands it to one callback. getLocation first compares the last known
 * fixes of the GPS, network and passive providers and reports the newest one at once. Only when
 * none of them has a fix does it ask the first enabled provider, in that order, for a single
 * update, delivered on the main looper. The callback is never called when the location service is
 * missing, when no provider is enabled, or when the requested update does not arrive.
 */
package vip.luckfun.fortune.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import vip.luckfun.fortune.interfaces.Callback;

/**
 * Gets one location: the newest last known fix, else a single update from the first enabled
 * provider. Without the location permission nothing is reported.
 */
public class LocationHelper {
    /**
     * The order only decides which enabled provider gets the single update request; among last
     * known fixes the newest wins whatever its provider.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER};
    private final Context context;

    public LocationHelper(Context context) {
        // The application context is kept, so the helper does not hold a reference to an activity.
        this.context = context.getApplicationContext();
    }

    public void getLocation(final Callback<Location> callback) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        try {
            Location best = null;
            for (String provider : PROVIDERS) {
                Location location = manager.getLastKnownLocation(provider);
                // Fixes are compared by time. A GPS fix at 1000 and a network fix at 2000 picks
                // the network one; equal times keep the provider listed first.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best != null) {
                callback.callback(best);
                return;
            }
            // Reached only when no provider had a last known fix.
            for (String provider : PROVIDERS) {
                if (manager.isProviderEnabled(provider)) {
                    manager.requestSingleUpdate(provider, new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            callback.callback(location);
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                        }

                        @Override
                        public void onProviderEnabled(String provider) {
                        }

                        @Override
                        public void onProviderDisabled(String provider) {
                        }
                    }, Looper.getMainLooper());
                    // Returning here means at most one update request is made per call.
                    return;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
