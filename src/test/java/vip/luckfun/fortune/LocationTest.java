/*
 * Checks LuaHelper's location permission flow. Both fine and coarse location are needed, and a
 * request asks for the two together. A grant sends the last known location, or waits for one
 * update when there is none. The rationale dialog appears when Android asks for one, and a
 * permanent denial opens the EasyPermissions settings dialog. Grants are simulated by granting on
 * the shadow application and then calling onRequestPermissionsResult by hand.
 */
package vip.luckfun.fortune;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

public class LocationTest extends AppTestBase {
    /**
     * The pair requested together, in this order, which assertArrayEquals depends on.
     */
    private static final String[] BOTH = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};

    @Test
    public void locationIsEnabledOnlyWithBothPermissions() {
        // Checked before any activity is launched.
        assertFalse(LuaHelper.isLocationPermissionEnable());
        launch();
        // Fine location alone still yields false.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        assertFalse(LuaHelper.isLocationPermissionEnable());
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        assertTrue(LuaHelper.isLocationPermissionEnable());

        // With both permissions already granted, a request asks Android for nothing.
        LuaHelper.requestLocationPermission();
        idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aGrantSendsTheLastKnownLocationToLua() throws Exception {
        // A last known GPS fix with the current time; the JSON sent to Lua must carry its
        // latitude, longitude and provider name "gps".
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(51.5);
        gps.setLongitude(-0.12);
        gps.setTime(System.currentTimeMillis());
        locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);

        grantAfterRequest();

        JSONObject sent = new JSONObject(events("location_changed").get(0));
        // The 1e-9 tolerance allows for the double round trip through JSON.
        assertEquals(51.5, sent.getDouble("lat"), 1e-9);
        assertEquals(-0.12, sent.getDouble("lng"), 1e-9);
        assertEquals("gps", sent.getString("location_provider"));
    }

    @Test
    public void withoutALastKnownLocationASingleUpdateIsAwaited() throws Exception {
        // With GPS disabled and no last known fix, nothing is sent right after the grant.
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        grantAfterRequest();
        assertTrue(events("location_changed").isEmpty());

        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(40.7);
        network.setLongitude(-74);
        // One simulated network fix then reaches Lua, reported with provider "network".
        locationManager().simulateLocation(network);
        idle();
        assertEquals("network", new JSONObject(events("location_changed").get(0)).getString("location_provider"));
    }

    @Test
    public void theRationaleIsShownWhenAndroidAsksForIt() {
        launch();
        // Android's flag to show a rationale for fine location makes the request open a dialog
        // with the app's location_rationale text.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        LuaHelper.requestLocationPermission();
        idle();
        Dialog rationale = ShadowDialog.getLatestDialog();
        TextView message = rationale.findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.location_rationale), message.getText().toString());
    }

    @Test
    public void aPermanentDenialOpensTheAppSettingsDialog() {
        launch();
        LuaHelper.requestLocationPermission();
        idle();
        // Both permissions denied under request code 100, with no rationale flag set, must lead to
        // the EasyPermissions settings dialog holder being started for a result.
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(100, BOTH, denied);
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), settings.intent.getComponent().getClassName());
    }

    /**
     * Launches, requests, checks that the pair was asked for, grants both on the app, then reports
     * the grant to the activity with the request code it used.
     */
    private void grantAfterRequest() {
        launch();
        LuaHelper.requestLocationPermission();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(BOTH, request.requestedPermissions);
        shadowOf(app).grantPermissions(BOTH);
        activity.onRequestPermissionsResult(request.requestCode, BOTH,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
    }

    private ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }
}
