/*
 * Sets up the app process: it publishes the instance and a device UDID as statics, then
 * initializes Facebook, AppsFlyer, Adjust and OneSignal, and tracks live activities through
 * lifecycle callbacks. The attribution results from AppsFlyer and Adjust land in the static
 * AF_STATUS and ADJUST_STATUS, which LuaHelper.format reads. Adjust's tracker name is also
 * persisted in the "app_data.prop" preferences and reloaded on the next start. Pushed notification
 * data and the advertising ID reach the script side through LuaHelper.dispatchEvent, posted on
 * AppActivity's GL thread. The activity list, kept in creation order, backs getTopActivityName and
 * programExit.
 */
package vip.luckfun.fortune;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Base64;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import vip.luckfun.fortune.utils.DeviceUtil;
import vip.luckfun.fortune.utils.LocationHelper;
import vip.luckfun.fortune.utils.LogUtil;
import vip.luckfun.fortune.utils.Statistics;

public class FortuneApp extends MultiDexApplication {
    private static final String TAG = "FortuneApp";

    /**
     * Filled from DeviceUtil.getUDID at the start of onCreate, before initAppsflyer passes it to
     * AppsFlyer as the Android ID data.
     */
    public static String UDID;
    /**
     * Written by LuaHelper.setFyberUserId; not read in this class.
     */
    public static String userId;
    /**
     * Holds AppsFlyer's "af_status" value once install conversion data arrives; it stays null
     * until then, and LuaHelper.format case 3 then reports "false".
     */
    public static String AF_STATUS;
    /**
     * Holds the Adjust tracker name: first the value persisted by an earlier run, then whatever
     * the attribution callback delivers.
     */
    public static String ADJUST_STATUS;
    private static FortuneApp sInstance;
    /**
     * Live activities in creation order, filled and emptied by the lifecycle callbacks on the main
     * thread; the last element is the newest one not yet destroyed, which is not necessarily the
     * resumed one.
     */
    private final List<Activity> mActivityStack = new ArrayList<>();
    private LocationHelper locationHelper;

    public static FortuneApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set first so that getInstance works for everything that runs later, including
        // LuaHelper calls and the notification handlers.
        sInstance = this;
        locationHelper = new LocationHelper(this);
        UDID = DeviceUtil.getUDID();
        AppConst.init(this);
        LogUtil.d(TAG, "GOOD LUCK STARTED");
        initFacebook();
        initAppsflyer();
        initAdjust();
        // In-focus pushes are shown as normal notifications, disabling notifications does not
        // unsubscribe the device, and no location prompt appears; both handlers below are attached
        // before init.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(false)
                .autoPromptLocation(false)
                .setNotificationReceivedHandler(new NotificationReceivedHandler())
                .setNotificationOpenedHandler(new NotificationOpenedHandler())
                .init();
        // Keeps OneSignal from sending the device location, which matches
        // autoPromptLocation(false) above.
        OneSignal.setLocationShared(false);
        registerActivityLifecycle();
    }

    private void registerActivityLifecycle() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                LogUtil.d(TAG, activity.getClass().getName());
                // Each created activity is appended here and removed again in onActivityDestroyed,
                // so the list holds only activities that have not been destroyed.
                mActivityStack.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Every activity resume is reported to Adjust, whichever activity it is.
                Adjust.onResume();
            }


            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                LogUtil.d(TAG, activity.getClass().getName());
                mActivityStack.remove(activity);
            }




        });

    }


    /**
     * Returns "" when no activity is alive. Otherwise it returns the class name of the
     * last-created live activity. For example, if a splash screen and then AppActivity are created
     * and the splash is destroyed, the result is AppActivity's name.
     */
    public String getTopActivityName() {
        int size = mActivityStack.size();
        if (size == 0) {
            return "";
        }
        return mActivityStack.get(size - 1).getClass().getName();
    }

    /**
     * For each signing certificate of this package, this logs the Base64 text of its SHA digest.
     * Every exception is swallowed, so the log is its only effect.
     */
    public static void getKeyHash(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                LogUtil.d(TAG, "KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (Exception e) {

        }
    }


    //上传 GAID
    public void uploadAdvertisingId() {
        // The advertising-ID lookup blocks, and the Play services client refuses to run it on the
        // main thread, so it runs on a new thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FortuneApp.this);
                    if (adInfo != null) {
                        final String idfa = adInfo.getId();
                        // The "upload_idfa" event is sent only when the ID is non-empty and
                        // AppActivity is alive; otherwise the ID is dropped without a retry.
                        if (!TextUtils.isEmpty(idfa)) {
                            final AppActivity activity = AppActivity.getInstance();
                            if (activity != null && !activity.isDestroyed()) {
                                // The event is not dispatched from the worker thread; it is queued
                                // through runOnGLThread.
                                activity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LuaHelper.dispatchEvent("upload_idfa", idfa);
                                    }
                                });
                            }
                        }

                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }.start();
    }

    public LocationHelper getLocationHelper() {
        return locationHelper;
    }

    private void initFacebook() {
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
    }

    private void initAppsflyer() {
        // Only onInstallConversionDataLoaded has an effect: it keeps "af_status" in AF_STATUS. The
        // failure and app-open callbacks do nothing.
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                // 安装转化数据
                // af_message : organic install
                // is_first_launch : true
                // af_status : Organic
                if (conversionData != null) {
                    AF_STATUS = conversionData.get("af_status");
                    conversionData.get("af_message");
                    conversionData.get("is_first_launch"); //返回true代表第一次安装
                }
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {

            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {

            }

            @Override
            public void onAttributionFailure(String errorMessage) {


            }
        };
        //  参数：1.appsflyer app key;2.转化数据回调（即当前的conversion）
        AppsFlyerLib.getInstance().setAndroidIdData(UDID);
        // The Android ID data is set to UDID before init, and startTracking comes last, once the
        // listener and options are in place.
        AppsFlyerLib.getInstance().init(getString(R.string.apps_fly_key), conversionDataListener, getApplicationContext());
        //app gcm sender id
        AppsFlyerLib.getInstance().enableUninstallTracking("YOUR_GCM_SENDER_ID");
        AppsFlyerLib.getInstance().startTracking(this);
    }

    private void initAdjust() {
        String appToken = getString(R.string.adjust_token);
        // A debug build reports to the Adjust sandbox with verbose logs, and a release build
        // reports to production at INFO level.
        String environment = LogUtil.isDebug()
                ? AdjustConfig.ENVIRONMENT_SANDBOX
                : AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(this, appToken, environment);
        config.setLogLevel(LogUtil.isDebug() ? LogLevel.VERBOSE : LogLevel.INFO);
        // The stored tracker name is loaded before the listener is attached, so a value from an
        // earlier run is usable before, or without, a new callback.
        ADJUST_STATUS = getLocalData("ADJUST_STATUS");
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                // The static and the preferences are updated together, so the next launch starts
                // with this tracker name.
                ADJUST_STATUS = attribution.trackerName;
                saveLocalData("ADJUST_STATUS", attribution.trackerName);
            }
        });
        // Adjust.onCreate is called only after the config is complete, because later changes to
        // the config object are not part of this start.
        Adjust.onCreate(config);
    }

    /**
     * Writes to the private "app_data.prop" preferences file. apply() commits to memory at once
     * and writes to disk in the background.
     */
    public void saveLocalData(String key, String value) {
        SharedPreferences adjustSP = getSharedPreferences("app_data.prop", Context.MODE_PRIVATE);
        adjustSP.edit().putString(key, value).apply();
    }

    /**
     * Reads from the same "app_data.prop" file that saveLocalData writes, and returns null when
     * the key has never been saved.
     */
    public String getLocalData(String key) {
        SharedPreferences adjustSP = getSharedPreferences("app_data.prop", Context.MODE_PRIVATE);
        return adjustSP.getString(key, null);
    }


    /**
     * Finishes every live activity that is not already finishing, newest first, and then kills the
     * process. The finish calls only request closing; the kill that follows ends the process
     * either way.
     */
    public void programExit() {
        for (int i = mActivityStack.size() - 1; i >= 0; i--) {
            Activity activity = mActivityStack.get(i);
            if (activity != null && !activity.isFinishing()) {
                // The oldest activity, at index 0, uses finishAndRemoveTask on API 21 and later,
                // so the task also leaves the recents list; older versions fall back to finish.
                if (i == 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        activity.finishAndRemoveTask();
                    } else {
                        activity.finish();
                    }
                } else {
                    activity.finish();
                }
            }
        }
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    /**
     * Only logs that a notification was opened; it sends no event and opens no screen.
     */
    private static final class NotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            LogUtil.d(TAG, "==notificationOpened==");

        }
    }

    /**
     * Runs when a push arrives. It gives up on a null notification, a null payload or null
     * additional data, fires analytics for task-type pushes, and forwards the full additional data
     * to the script side.
     */
    private static final class NotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {
        @Override
        public void notificationReceived(OSNotification notification) {
            if (notification == null) {
                return;
            }
            OSNotificationPayload payload = notification.payload;
            if (payload == null) {
                return;
            }
            JSONObject additionalDataJson = payload.additionalData;
            if (additionalDataJson == null) {
                return;
            }
            // optString returns "" for a missing key, so a push without "type" skips both
            // branches. A missing "worth" is passed on as "".
            if (TextUtils.equals(additionalDataJson.optString("type"), "fyber_task")) {
                Statistics.fyberEvent(additionalDataJson.optString("worth"));
            }
            // For example, {"type":"tapjoy_task","worth":"5"} logs the "tapjoy_task" funnel event
            // and fyberEvent("5"), and is then dispatched whole as the "onesignal" event.
            if (TextUtils.equals(additionalDataJson.optString("type"), "tapjoy_task")) {
                Statistics.funnelEvent("tapjoy_task", null);
                Statistics.fyberEvent(additionalDataJson.optString("worth"));
            }

            final String additionalData = additionalDataJson.toString();
            LogUtil.d(TAG, "==additionalData==", additionalData);
            final AppActivity activity = AppActivity.getInstance();
            // If AppActivity is missing or destroyed, the analytics above still run, but the data
            // is not forwarded.
            if (activity != null && !activity.isDestroyed()) {
                activity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        LuaHelper.dispatchEvent("onesignal", additionalData);
                    }
                });
            }
        }
    }
}
