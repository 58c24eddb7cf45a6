package vip.luckfun.fortune.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import vip.luckfun.fortune.FortuneApp;

/**
 * Device and app facts handed to Lua.
 */
public class DeviceUtil {
    private static final String UDID_KEY = "UDID";

    private DeviceUtil() {
    }

    /**
     * Made once and saved, so the same id comes back on every later launch.
     */
    public static String getUDID() {
        FortuneApp app = FortuneApp.getInstance();
        String udid = app.getLocalData(UDID_KEY);
        if (StringUtil.isNullString(udid)) {
            udid = UUID.randomUUID().toString();
            app.saveLocalData(UDID_KEY, udid);
        }
        return udid;
    }

    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale == null ? Locale.getDefault().getLanguage() : locale.getLanguage();
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * The manifest's versionName, or "" when the package can't be read.
     */
    public static String getVersionName() {
        FortuneApp app = FortuneApp.getInstance();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A JSON object with the brand, model, Android release, API level and screen size in px.
     */
    public static String getDeviceInfo(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        JSONObject info = new JSONObject();
        try {
            info.put("brand", Build.BRAND);
            info.put("model", Build.MODEL);
            info.put("os_version", Build.VERSION.RELEASE);
            info.put("sdk_int", Build.VERSION.SDK_INT);
            info.put("width", dm.widthPixels);
            info.put("height", dm.heightPixels);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info.toString();
    }
}
