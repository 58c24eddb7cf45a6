/*
 * Hosts the Cocos2dx game and acts as the Java side of its Lua bridge. Events reach Lua through
 * LuaHelper.dispatchEvent on the GL thread, while calls from Lua open dialogs, offer walls, native
 * banners and permission prompts. A static instance, set in onCreate and cleared in onDestroy,
 * lets static callers reach the live activity. onCreate starts a guardian service, builds the
 * Advertising module and begins the Tapjoy connect loop, which retries until a placement has
 * content and then reports "tapjoy_state". Fyber state is a request-in-flight flag plus a cached
 * intent, and open dialogs are kept one per class until they dismiss.
 */
package vip.luckfun.fortune;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.CallbackManager;
import com.facebook.ads.NativeAdLayout;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.utils.FyberLogger;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.onesignal.shortcutbadger.ShortcutBadger;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import vip.luckfun.fortune.advertising.Advertising;
import vip.luckfun.fortune.advertising.NativeBanner;
import vip.luckfun.fortune.dialog.BaseDialog;
import vip.luckfun.fortune.dialog.DailySpinDialog;
import vip.luckfun.fortune.dialog.ScratchUnlockDialog;
import vip.luckfun.fortune.dialog.TimerDialog;
import vip.luckfun.fortune.dialog.VideoLoadingDialog;
import vip.luckfun.fortune.interfaces.Callback;
import vip.luckfun.fortune.interfaces.DialogChangedListener;
import vip.luckfun.fortune.services.GuardianService;
import vip.luckfun.fortune.utils.LogUtil;
import vip.luckfun.fortune.utils.ShareUtil;
import vip.luckfun.fortune.utils.SoftKeyBoardListener;
import vip.luckfun.fortune.utils.Statistics;
import vip.luckfun.fortune.utils.Utils;

public class AppActivity extends Cocos2dxActivity implements RequestCallback,
        EasyPermissions.PermissionCallbacks, DialogChangedListener {

    private static final String FYBER_TAG = "LUCKY_MAN_APP";

    /**
     * Points at the live activity only between onCreate and onDestroy, so callers of getInstance
     * must handle null.
     */
    private static AppActivity sInstance;
    /**
     * Main-looper handler behind every delayed post and Tapjoy retry here; onDestroy empties it so
     * no queued retry runs against a finished activity.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static AppActivity getInstance() {
        return sInstance;
    }

    /**
     * Callable from any thread; the event is dropped when no live activity exists, and otherwise
     * it is hopped onto the GL thread before reaching LuaHelper.
     */
    public static void dispatchEvent(String eventName, String params) {
        if (sInstance != null && !sInstance.isDestroyed()) {
            sInstance.runOnGLThread(() -> LuaHelper.dispatchEvent(eventName, params));
        }
    }

    /**
     * The request codes 911, 912, 913, 100 and 101 are all different, so each activity or
     * permission result reaches exactly one branch of its switch.
     */
    public static final int FACEBOOK_REQUEST_CODE = 912;

    public static final int NOTIFICATION_REQUEST_CODE = 913;
    /**
     * Gets only results carrying FACEBOOK_REQUEST_CODE, while loginManager below is handed every
     * result.
     */
    public final CallbackManager manager = CallbackManager.Factory.create();

    public final CallbackManager loginManager = CallbackManager.Factory.create();

    private static final String TAG = "AppActivity";

    /**
     * Recycled on each resume but never set back to null, so a reader must check isRecycled before
     * drawing it.
     */
    private Bitmap shareImg;

    /**
     * One-shot callback: it runs once when storage permission is granted and is then cleared; a
     * denial leaves it in place.
     */
    private Callback<Void> storageCallback;

    private Advertising advertising;

    public Bitmap getShareImg() {
        return shareImg;
    }

    public void setShareImg(Bitmap shareImg) {
        this.shareImg = shareImg;
    }

    public Callback<Void> getStorageCallback() {
        return storageCallback;
    }

    public void setStorageCallback(Callback<Void> storageCallback) {
        this.storageCallback = storageCallback;
    }

    public Advertising getAdvertising() {
        return advertising;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LogUtil.d(TAG, "AppActivity onCreate");
        // Set before any other setup so static dispatchEvent calls made during setup already reach
        // this activity.
        sInstance = this;
        getGLSurfaceView().setMultipleTouchEnabled(false);
        // Sends keyboard visibility to Lua as "keyboardStatusChanged" with "true" or "false"; the
        // height is not forwarded, and events that arrive after destruction are skipped.
        SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(final int height) {
                if (!isDestroyed()) {
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            LuaHelper.dispatchEvent("keyboardStatusChanged", "true");
                        }
                    });
                }
            }

            @Override
            public void keyBoardHide(final int height) {
                if (!isDestroyed()) {
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            LuaHelper.dispatchEvent("keyboardStatusChanged", "false");
                        }
                    });
                }
            }
        });

        Intent guardianIntent = new Intent(this, GuardianService.class);
        startService(guardianIntent);
        // Built before connect() so that onDestroy and destroyNativeAdView always find the module
        // created by this activity.
        advertising = Advertising.Factory.getAdvertising(this);
        connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any unread count badge on the launcher icon each time the game comes to the
        // front.
        ShortcutBadger.removeCount(this);
        //需要释放内存
        // Under ShareUtil's lock, so an invite image still being written is not recycled.
        synchronized (ShareUtil.class) {
            Bitmap bitmap = getShareImg();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cleared before teardown so static dispatchEvent stops posting to a dying GL thread.
        sInstance = null;
        if (advertising != null) {
            advertising.destroy();
        }
        // A null token removes every pending runnable, including Tapjoy retries and delayed GL or
        // UI tasks.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    public boolean isFyberRequesting() {
        return isFyberRequesting;
    }


    public boolean isFyberIntentAvailable() {
        return fyberIntent != null;
    }


    public void resetFyberIntent() {
        fyberIntent = null;
    }


    private void resetFyberRequesting() {
        isFyberRequesting = false;
    }

    private static final int RC_LOCATION = 100;
    private static final int RC_STORAGE = 101;

    /**
     * Does nothing when both location permissions are already held, so no location fetch happens
     * on that path; otherwise the answer arrives in onPermissionsGranted or onPermissionsDenied
     * under RC_LOCATION.
     */
    public void requestLocationPermission() {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, RC_LOCATION, perms)
                    .setRationale(R.string.location_rationale)
                    .setTheme(R.style.Theme_AppCompat_DayNight_Dialog)
                    .setPositiveButtonText("YES")
                    .setNegativeButtonText("NO")
                    .build());
        }
    }

    /**
     * Returns true only when both storage permissions are already held. Returning false means a
     * prompt is now showing, so a caller should set storageCallback first to be resumed on grant.
     */
    public boolean requestStoragePermission() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            return true;
        } else {
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, RC_STORAGE, perms)
                    .setRationale(R.string.storage_rationale)
                    .setTheme(R.style.Theme_AppCompat_DayNight_Dialog)
                    .setPositiveButtonText("YES")
                    .setNegativeButtonText("NO")
                    .build());
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions maps the raw result onto onPermissionsGranted and onPermissionsDenied,
        // using this activity as the receiver.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every result before the switch, whatever the request code.
        loginManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case FACEBOOK_REQUEST_CODE:
                manager.onActivityResult(requestCode, resultCode, data);
                break;
            case NOTIFICATION_REQUEST_CODE:
                // The current setting is built into the event name, e.g. notifications on gives
                // "notify_after_set_true".
                Statistics.funnelEvent("notify_after_set_" + NotificationManagerCompat.from(this).areNotificationsEnabled(), null);
                break;
            // Results for the native ad screen are forwarded to the advertising module.
            case Advertising.NATIVE_AD_REQUEST_CODE:
                if (advertising != null) {
                    advertising.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case FYBER_REQUEST_CODE:
                // Returning from the offer wall drops the cached intent, so the next startFyber
                // makes a new request.
                resetFyberIntent();
                break;
            default:
                break;

        }
    }

    /**
     * The delay runs on the main handler and the task is then queued on the GL thread; onDestroy
     * cancels it if it has not fired yet.
     */
    public void runOnGLThreadDelayed(final Runnable pRunnable, long delayed) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppActivity.super.runOnGLThread(pRunnable);
            }
        }, delayed);
    }

    /**
     * Runs the task on the main thread after the delay, and it is cancelled the same way by
     * onDestroy.
     */
    public void runOnUiThreadDelayed(final Runnable task, long delayed) {
        mHandler.postDelayed(task, delayed);
    }

    private static final int FYBER_REQUEST_CODE = 911;

    private boolean isFyberRequesting;

    /**
     * Offer-wall intent kept from onAdAvailable; it is reused by startFyber until a result, an
     * error or an empty response clears it.
     */
    protected Intent fyberIntent;


    @Override
    public void onAdAvailable(Intent intent) {
        // Clears the in-flight flag and opens the offer wall at once; the result comes back under
        // FYBER_REQUEST_CODE.
        resetFyberRequesting();
        fyberIntent = intent;
        startActivityForResult(fyberIntent, FYBER_REQUEST_CODE);
    }


    @Override
    public void onAdNotAvailable(AdFormat adFormat) {
        FyberLogger.d(FYBER_TAG, "No ad available");
        // Clearing both fields here and on request errors lets the next startFyber issue a new
        // request.
        resetFyberRequesting();
        resetFyberIntent();
    }


    @Override
    public void onRequestError(RequestError requestError) {
        FyberLogger.d(FYBER_TAG, "Something went wrong with the request: " + requestError.getDescription());
        resetFyberRequesting();
        resetFyberIntent();

    }


    /**
     * Example: the first call sets the in-flight flag and requests; a second call before any
     * callback does nothing; after onAdAvailable clears the flag, a call reopens the cached
     * intent.
     */
    public void startFyber() {
        if (!isFyberRequesting()) {
            if (isFyberIntentAvailable()) {
                startActivityForResult(fyberIntent, FYBER_REQUEST_CODE);
            } else {
                performRequest();
            }
        }
    }


    private void performRequest() {
        // The flag is raised before the request, and one of the three RequestCallback methods
        // lowers it.
        isFyberRequesting = true;
        OfferWallRequester.create(this).request(this);
    }


    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        switch (requestCode) {
            case RC_LOCATION:
                LuaHelper.funnelEvent("location_permission_granted", null);
                // After the grant, fetches a location and sends Lua "location_changed" with JSON
                // keys lat, lng and location_provider.
                FortuneApp.getInstance().getLocationHelper().getLocation(new Callback<Location>() {
                    @Override
                    public void callback(final Location location) {
                        // The fix can arrive after the activity is destroyed, and then it is
                        // discarded.
                        if (isDestroyed()) {
                            return;
                        }
                        final Map<String, Object> map = new HashMap<>();
                        map.put("lat", location.getLatitude());
                        map.put("lng", location.getLongitude());
                        map.put("location_provider", location.getProvider());
                        runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                LuaHelper.dispatchEvent("location_changed",
                                        new JSONObject(map).toString());
                            }
                        });
                    }
                });
                break;
            case RC_STORAGE:
                if (storageCallback != null) {
                    storageCallback.callback(null);
                    storageCallback = null;
                }
                break;
        }
    }


    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Only a permanent denial of location opens the system app-settings screen; a storage
        // denial does nothing, and its callback stays pending.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            switch (requestCode) {
                case RC_LOCATION:
                    new AppSettingsDialog.Builder(this)
                            .build()
                            .show();
                    break;
            }
        }
    }

    public void addBanner(View banner) {
        // Adds the view to the inherited frame layout that also holds the game surface.
        mFrameLayout.addView(banner);
    }

    /**
     * Holds at most one open dialog per class; onDismiss removes it, and dialogShown reports
     * whether any entry is left.
     */
    private final Map<Class<? extends BaseDialog>, BaseDialog> dialogs = new HashMap<>();

    /**
     * Does nothing while a dialog of that class is already open, so new params must go through
     * updateDialog. For the dialogs that take a number, params is parsed as an integer: "30" gives
     * 30 and "abc" gives 0. A class not matched below is neither shown nor stored.
     */
    public void showDialog(final Class<? extends BaseDialog> dialog, final String params) {
        LogUtil.d(TAG, "showDialog", params);
        BaseDialog dialogObject = dialogs.get(dialog);
        if (dialogObject == null) {
            if (dialog == TimerDialog.class) {
                dialogObject = new TimerDialog(this, Utils.safetyCall(new Callable<Integer>() {
                    @Override
                    public Integer call() {
                        try {
                            return Integer.parseInt(params);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return 0;
                        }
                    }
                }));
            } else if (dialog == ScratchUnlockDialog.class) {
                dialogObject = new ScratchUnlockDialog(this, Utils.safetyCall(new Callable<Integer>() {
                    @Override
                    public Integer call() {
                        try {
                            return Integer.parseInt(params);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return 0;
                        }
                    }
                }));
            } else if (dialog == VideoLoadingDialog.class) {
                dialogObject = new VideoLoadingDialog(this);
            } else if (dialog == DailySpinDialog.class) {
                dialogObject = new DailySpinDialog(this, Utils.safetyCall(new Callable<Integer>() {
                    @Override
                    public Integer call() {
                        try {
                            return Integer.parseInt(params);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return 0;
                        }
                    }
                }));
            }
            // Registering this activity as listener is what lets onDismiss remove the map entry
            // when the dialog closes.
            if (dialogObject != null) {
                dialogObject.setListener(this);
                dialogObject.show();
                dialogs.put(dialog, dialogObject);
            }
        }
    }

    public void updateDialog(Class<? extends BaseDialog> dialog, String params) {
        LogUtil.d(TAG, "updateDialog", params);
        BaseDialog dialogObject = dialogs.get(dialog);
        if (dialogObject != null) {
            // Passes the raw string to the open dialog; with no open dialog of that class the
            // update is dropped.
            dialogObject.setLuaParams(params);
        }
    }

    @Override
    public void onWindowFocusChanged(BaseDialog dialog, boolean focused) {
        if (focused) {
            onWindowFocusChanged(true);
        }
    }

    @Override
    public void onDismiss(BaseDialog dialog) {
        LogUtil.d(TAG, dialog.getClass().getSimpleName(), "dialog onDismiss");
        // Removes by the dialog's runtime class, which equals the key used in showDialog for each
        // of the four dialog classes built there.
        dialogs.remove(dialog.getClass());
    }

    private UnifiedNativeAdView unifiedNativeAdView;

    public void setUnifiedNativeAdView(UnifiedNativeAdView nativeAdView, UnifiedNativeAd nativeAd) {
        unifiedNativeAdView = nativeAdView;
        if (unifiedNativeAdView != null) {
            // Keeps the ad object on the view under the native_ad_id tag so it stays with the
            // view.
            unifiedNativeAdView.setTag(R.id.native_ad_id, nativeAd);
        }
    }

    public boolean dialogShown() {
        return dialogs.size() > 0;
    }

    private View nativeAdView;

    public void setNativeAdView(View adView, Object object) {
        nativeAdView = adView;
        if (nativeAdView != null) {
            nativeAdView.setTag(R.id.native_ad_id, object);
        }
    }

    /**
     * Tells the advertising module, destroys a Google native view, detaches the view from its
     * parent and clears the field, after which showBottomNativeBanner may show a new banner.
     */
    public void destroyNativeAdView() {
        if (nativeAdView != null) {
            advertising.destroyNativeAd();
            if (nativeAdView instanceof UnifiedNativeAdView) {
                ((UnifiedNativeAdView) nativeAdView).destroy();
            } else if (nativeAdView instanceof NativeAdLayout) {
            }
            ViewGroup parent = (ViewGroup) nativeAdView.getParent();
            if (parent != null) {
                parent.removeView(nativeAdView);
            }
            nativeAdView = null;
        }
    }

    public void showBottomNativeBanner() {
        // 如果有广告,不再显示
        if (nativeAdView == null) {
            NativeBanner.showBottomNativeBanner(this, mFrameLayout);
        }
    }

    /**
     * Set only once onContentReady fires, so isTapjoyReady and startTapjoy see a placement only
     * when its content can be shown.
     */
    private TJPlacement offerwall;

    private void connect() {
        Hashtable<String, Object> connectFlags = new Hashtable<>();
        // Tapjoy logging follows the debug flag that AppConst.init reads from the manifest.
        connectFlags.put("TJC_OPTION_ENABLE_LOGGING", String.valueOf(LogUtil.isDebug()));
        Tapjoy.connect(this, getString(R.string.tapjoy_sdk_key), connectFlags, new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                Tapjoy.setActivity(AppActivity.this);
                requestPlacement();
            }

            @Override
            public void onConnectFailure() {
                // Connection failures retry every 2 seconds with no upper bound, until success or
                // until onDestroy clears the handler.
                mHandler.postDelayed(() -> connect(), 2000);
            }
        });
    }

    /**
     * Polls every 2 seconds until a user id exists. Then it reports "tapjoy_state" false, clears
     * the ready placement and requests content. When the response has no content or the request
     * fails, it tries again 8 seconds later.
     */
    private void requestPlacement() {
        if (FortuneApp.userId != null) {
            Tapjoy.setUserID(FortuneApp.userId);
            dispatchEvent("tapjoy_state", "false");
            offerwall = null;
            // This local variable hides the field, which is only filled in by onContentReady.
            TJPlacement offerwall = Tapjoy.getPlacement("offerwall", new TJPlacementListener() {
                @Override
                public void onRequestSuccess(TJPlacement tjPlacement) {
                    if (!tjPlacement.isContentAvailable()) {
                        mHandler.postDelayed(() -> requestPlacement(), 8000L);
                    }
                }

                @Override
                public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
                    System.out.println("request failure tap joy");
                    if (tjError != null) {
                        LogUtil.d(TAG, "Tapjoy onRequestFailure", tjError.code, tjError.message);
                    }
                    mHandler.postDelayed(() -> requestPlacement(), 8000L);
                }

                @Override
                public void onContentReady(TJPlacement tjPlacement) {
                    AppActivity.this.offerwall = tjPlacement;
                    dispatchEvent("tapjoy_state", "true");
                }

                @Override
                public void onContentShow(TJPlacement tjPlacement) {
                }

                @Override
                public void onContentDismiss(TJPlacement tjPlacement) {
                    // After the offer wall closes, a new request begins at once, and readiness
                    // reads false until new content arrives.
                    requestPlacement();
                }

                @Override
                public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {

                }

                @Override
                public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {

                }
            });
            offerwall.requestContent();
        } else {
            mHandler.postDelayed(this::requestPlacement, 2000L);
        }
    }

    /**
     * When nothing is ready, this call shows nothing and only starts a new request; Lua learns of
     * readiness through "tapjoy_state".
     */
    public void startTapjoy() {
        if (offerwall != null) {
            offerwall.showContent();
        } else {
            requestPlacement();
        }
    }

    public boolean isTapjoyReady() {
        return offerwall != null;
    }
}
