/*
 * Checks the device and app facts LuaHelper hands to Lua, the network and notification checks, the
 * numbered cases of LuaHelper.format, and the advertising-id upload. The upload is looked up off
 * the main thread and reports back through the recorded Lua events. Robolectric shadows change the
 * connectivity and notification settings between assertions. A nested shadow, enabled through
 * @Config in one test only, answers the advertising-id lookup.
 */
package vip.luckfun.fortune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.TimeZone;

import vip.luckfun.fortune.utils.UiUtil;

public class DeviceFactsTest extends AppTestBase {

    @Test
    public void deviceAndAppFactsReachLua() throws Exception {
        assertEquals(FortuneApp.UDID, LuaHelper.getUDID());
        assertEquals("en", LuaHelper.getLanguage());
        assertEquals("vip.luckfun.fortune", LuaHelper.getBundleId());
        assertEquals(TimeZone.getDefault().getID(), LuaHelper.getTimeZone());
        assertEquals("1.0.0", LuaHelper.getVersionName());
        JSONObject info = new JSONObject(LuaHelper.getDeviceInfo());
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, info.getInt("width"));
        assertEquals(35, info.getInt("sdk_int"));
    }

    @Test
    public void networkIsEnabledOnlyWithAnActiveConnection() {
        assertTrue(LuaHelper.isPhoneNetworkEnable());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network while the base class's permissions stay granted turns the
        // answer to false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(LuaHelper.isPhoneNetworkEnable());
    }

    @Test
    public void formatComputesSizesStatusesAndTheNotificationSetting() {
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // Case 1 expects a square size scaled by density and by the first number, over the screen
        // width. For example, at densityDpi 320 and widthPixels 1080 this is 512 * 0.5 * 1080 /
        // 1080 = 256, so the result is "256#256".
        int size = (int) (512 * (dm.densityDpi / 640f) * 1080 / dm.widthPixels);
        assertEquals(size + "#" + size, LuaHelper.format(1, "1080#1920"));
        // Case 2 turns 48 dp into pixels and returns them as a fraction of the screen height,
        // formatted with float-to-string concatenation.
        assertEquals(UiUtil.dp2px(app, 48) * 1.0f / dm.heightPixels + "", LuaHelper.format(2, "48"));

        // Case 3 is "true" only with AppsFlyer "Organic" and Adjust "organic"; a null Adjust
        // status or a "Non-organic" AppsFlyer status gives "false".
        FortuneApp.AF_STATUS = "Organic";
        FortuneApp.ADJUST_STATUS = null;
        assertEquals("false", LuaHelper.format(3, ""));
        FortuneApp.ADJUST_STATUS = "organic";
        assertEquals("true", LuaHelper.format(3, ""));
        FortuneApp.AF_STATUS = "Non-organic";
        assertEquals("false", LuaHelper.format(3, ""));

        // Case 5 reports whether notifications are enabled for the app, so turning them off on the
        // shadow flips it to "false".
        assertEquals("true", LuaHelper.format(5, ""));
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertEquals("false", LuaHelper.format(5, ""));
        // Case 9 returns its input text unchanged.
        assertEquals("raw", LuaHelper.format(9, "raw"));
    }

    @Test
    public void withoutPlayServicesTheAdvertisingIdLookupFailsQuietly() throws Exception {
        launch();
        LuaHelper.uploadAdvertisingId();
        // The lookup runs on another thread; the sleep gives it time to fail before the looper is
        // drained, and no upload_idfa event may follow.
        Thread.sleep(500);
        idle();
        assertEquals(Collections.emptyList(), events("upload_idfa"));
    }

    @Test
    @Config(shadows = ShadowAdvertisingIdClient.class)
    public void anAdvertisingIdIsUploaded() throws Exception {
        launch();
        LuaHelper.uploadAdvertisingId();
        // awaitEvents polls for up to 5 s, because the background lookup posts its result later.
        assertEquals(Collections.singletonList("ad-id-1"), awaitEvents("upload_idfa"));
    }

    /** Google Play services' part: it answers with an advertising id. */
    @Implements(AdvertisingIdClient.class)
    public static class ShadowAdvertisingIdClient {
        @Implementation
        public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            return new AdvertisingIdClient.Info("ad-id-1", false);
        }
    }
}
