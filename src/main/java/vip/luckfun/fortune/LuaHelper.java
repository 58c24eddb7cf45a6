/*
 * Static entry points that take plain strings and ints and act on the app. They read device and
 * app values, fire analytics, open web pages, mail, shares and dialogs, and drive ads through
 * AppActivity. Integer codes choose the action in share, luaCommand, isAdLoaded and format. View
 * work is posted with runOnUiThread onto the current AppActivity, and share and luaCommand do
 * nothing at all when that activity is missing or destroyed. The native dispatchEvent is the way
 * back: FortuneApp uses it to push the advertising ID and notification data.
 */
package vip.luckfun.fortune;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.fyber.Fyber;
import com.onesignal.OneSignal;

import pub.devrel.easypermissions.EasyPermissions;

import vip.luckfun.fortune.activity.TermsAndPolicyActivity;
import vip.luckfun.fortune.advertising.Advertising;
import vip.luckfun.fortune.dialog.DailySpinDialog;
import vip.luckfun.fortune.dialog.ScratchUnlockDialog;
import vip.luckfun.fortune.dialog.TimerDialog;
import vip.luckfun.fortune.dialog.VideoLoadingDialog;
import vip.luckfun.fortune.services.GuardianService;
import vip.luckfun.fortune.utils.DeviceUtil;
import vip.luckfun.fortune.utils.FacebookLoginUtil;
import vip.luckfun.fortune.utils.LogUtil;
import vip.luckfun.fortune.utils.ShareUtil;
import vip.luckfun.fortune.utils.Statistics;
import vip.luckfun.fortune.utils.StringUtil;
import vip.luckfun.fortune.utils.ToastUtil;
import vip.luckfun.fortune.utils.UiUtil;

public class LuaHelper {
    private static final String TAG = "LuaHelper";

    /**
     * The private constructor keeps this a holder of static methods only.
     */
    private LuaHelper() {
    }

    /**
     * Implemented in native code. FortuneApp calls it with the keys "upload_idfa" and "onesignal",
     * and always through runOnGLThread.
     */
    public static native void dispatchEvent(String key, String param);

    public static String getUDID() {
        return FortuneApp.UDID;
    }

    public static boolean isPhoneNetworkEnable() {
        return GuardianService.isPhoneNetworkEnable();
    }

    /**
     * The tag is attached under the key "userId" only when StringUtil.isNullString rejects it as
     * null. Otherwise the event is logged with a null bundle.
     */
    public static void funnelEvent(String eventName, String tag) {
        Bundle bundle = null;
        if (!StringUtil.isNullString(tag)) {
            bundle = new Bundle();
            bundle.putString("userId", tag);
        }
        Statistics.funnelEvent(eventName, bundle);
    }

    public static void setOneSignalTag(String key, String value) {
        LogUtil.d(TAG, key, value);
        OneSignal.sendTag(key, value);
    }

    public static void setOneSignalEmail(String email) {
        OneSignal.setEmail(email);
    }

    /**
     * The user ID is kept in FortuneApp.userId, and Fyber is started with the app ID, security
     * token and this ID, bound to the current AppActivity.
     */
    public static void setFyberUserId(String userId) {
        LogUtil.d(TAG, userId);
        FortuneApp.userId = userId;
        Fyber.with(AppConst.FYBER_APP_ID, AppActivity.getInstance())
                .withSecurityToken(AppConst.FYBER_SECURITY_TOKEN)
                .withUserId(userId)
                .start();
    }

    /**
     * The argument is ignored. The start is posted to the UI thread and delegated to
     * AppActivity.startFyber.
     */
    public static void startFyber(String none) {
        AppActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppActivity.getInstance().startFyber();
            }
        });
    }

    /**
     * When prompt is "toast", the comment prompt is shown before the link opens. If no app can open
     * the url, startActivity throws and the error is only printed.
     */
    public static void goToWeb(final String url, final String prompt) {
        AppActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                if (TextUtils.equals("toast", prompt)) {
                    ToastUtil.commentPrompt();
                }
                intent.setData(Uri.parse(url));
                try {
                    AppActivity.getInstance().startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens a mail composer through ACTION_SENDTO with a mailto URI. If no app handles it, the
     * exception is only printed.
     */
    public static void contactUs() {
        AppActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@app.example"));
                intent.putExtra(Intent.EXTRA_TITLE, "title");
                try {
                    AppActivity.getInstance().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only "policy" and "terms" do anything: each opens TermsAndPolicyActivity with a title and a
     * bundled HTML asset path. Any other value is ignored.
     */
    public static void aboutme(final String type) {
        AppActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.equals(type, "policy")) {
                    Intent intent = new Intent(AppActivity.getInstance(), TermsAndPolicyActivity.class);
                    intent.putExtra("title", "Privacy Policy");
                    intent.putExtra("path", "file:///android_asset/htmls/privacy_policy.html");
                    AppActivity.getInstance().startActivity(intent);
                } else if (TextUtils.equals(type, "terms")) {
                    Intent intent = new Intent(AppActivity.getInstance(), TermsAndPolicyActivity.class);
                    intent.putExtra("title", "Terms of Service");
                    intent.putExtra("path", "file:///android_asset/htmls/terms_of_service.html");
                    AppActivity.getInstance().startActivity(intent);
                }
            }
        });
    }

    public static String getLanguage() {
        return DeviceUtil.getLanguage(FortuneApp.getInstance());
    }

    public static String getBundleId() {
        return FortuneApp.getInstance().getPackageName();
    }

    public static String getTimeZone() {
        return DeviceUtil.getTimeZone();
    }

    public static String getVersionName() {
        return DeviceUtil.getVersionName();
    }

    public static String getDeviceInfo() {
        return DeviceUtil.getDeviceInfo(FortuneApp.getInstance());
    }

    /**
     * Returns true only when both fine and coarse location are granted, and false when no
     * AppActivity exists.
     */
    public static boolean isLocationPermissionEnable() {
        AppActivity appActivity = AppActivity.getInstance();
        if (appActivity != null) {
            return EasyPermissions.hasPermissions(appActivity,
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION");
        }
        return false;
    }

    /**
     * Delegates to AppActivity on the UI thread and does nothing when there is no activity.
     */
    public static void requestLocationPermission() {
        final AppActivity activity = AppActivity.getInstance();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.requestLocationPermission();
                }
            });
        }

    }

    /**
     * The lookup and dispatch happen in FortuneApp.uploadAdvertisingId on a background thread, so
     * this call returns at once.
     */
    public static void uploadAdvertisingId() {
        FortuneApp application = FortuneApp.getInstance();
        if (application != null) {
            application.uploadAdvertisingId();
        }
    }

    public static void share(final int shareType, final String shareParam) {
        final AppActivity activity = AppActivity.getInstance();
        if (activity != null && !activity.isDestroyed()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d(TAG, "shareType", shareParam);
                    // The codes are 1 and 2 for the two Facebook share paths, 3 Twitter, 4
                    // Messenger, 5 email, 6 SMS, 7 copy and 8 the second Messenger path. Any other
                    // code is ignored.
                    switch (shareType) {
                        case 1:
                            ShareUtil.facebook(activity, activity.manager, AppActivity.FACEBOOK_REQUEST_CODE, shareParam);
                            break;
                        case 2:
                            ShareUtil.facebookPlanB(activity, activity.manager, AppActivity.FACEBOOK_REQUEST_CODE, shareParam);
                            break;
                        case 3:
                            ShareUtil.twitter(activity, shareParam);
                            break;
                        case 4:
                            ShareUtil.messenger(activity, shareParam);
                            break;
                        case 5:
                            ShareUtil.email(activity, shareParam);
                            break;
                        case 6:
                            ShareUtil.sms(activity, shareParam);
                            break;
                        case 7:
                            ShareUtil.copy(activity, shareParam);
                            break;
                        case 8:
                            ShareUtil.messengerPlanB(activity, shareParam);
                            break;
                        default:
                    }
                }
            });
        }
    }

    /**
     * Each code runs its action on the UI thread. The whole call is ignored when AppActivity is
     * missing or destroyed, and an unknown code does nothing.
     */
    public static void luaCommand(int type, final String param) {
        final AppActivity activity = AppActivity.getInstance();
        if (activity != null && !activity.isDestroyed()) {
            // For codes 0 to 4, each posted runnable fetches Advertising again when it runs, and
            // skips the action if that is null at that moment.
            switch (type) {
                case 0:
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Advertising advertising = activity.getAdvertising();
                            if (advertising != null) {
                                advertising.showRewardedVideoAd();
                            }
                        }
                    });
                    break;
                case 1:
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Advertising advertising = activity.getAdvertising();
                            if (advertising != null) {
                                advertising.showInterstitialAd();
                            }
                        }
                    });
                    break;
                case 2:
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Advertising advertising = activity.getAdvertising();
                            if (advertising != null) {
                                advertising.initial(param);
                            }
                        }
                    });
                    break;
                case 3:
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Advertising advertising = activity.getAdvertising();
                            if (advertising != null) {
                                // param must hold at least six numbers separated by "#", in the
                                // order given in the next comment, for example
                                // "0#0.9#1#0.1#320#50". Fewer parts or a non-number throws on the
                                // UI thread.
                                String[] sizes = param.split("#");
                                // x,y,孔宽，孔高，内广告宽，内广告高
                                advertising.showBanner(Float.parseFloat(sizes[0]), Float.parseFloat(sizes[1]),
                                        Float.parseFloat(sizes[2]), Float.parseFloat(sizes[3]),
                                        Float.parseFloat(sizes[4]), Float.parseFloat(sizes[5]));
                            }
                        }
                    });
                    break;
                case 4: //隐藏Banner广告
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Advertising advertising = activity.getAdvertising();
                            if (advertising != null) {
                                advertising.hideBanner();
                            }
                        }
                    });
                    break;
                case 5: //展示视频广告Loading
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Codes 5, 6, 7 and 11 open a dialog by class with param as its input.
                            // Codes 8 and 12 pass new param to the already shown TimerDialog or
                            // DailySpinDialog through updateDialog.
                            activity.showDialog(VideoLoadingDialog.class, param);
                        }
                    });
                    break;
                case 6: //双图格刮奖
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.showDialog(ScratchUnlockDialog.class, param);
                        }
                    });
                    break;
                case 7: //首页 流程3  Timer 弹窗
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.showDialog(TimerDialog.class, param);
                        }
                    });
                    break;
                case 8: //首页 流程3  Timer 弹窗 更新视频状态和时间
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.updateDialog(TimerDialog.class, param);
                        }
                    });
                    break;
                case 9: //展示原生Banner广告
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.showBottomNativeBanner();
                        }
                    });
                    break;
                case 10: //关闭原生Banner广告
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.destroyNativeAdView();
                        }
                    });
                    break;
                case 11: //日常转盘
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.showDialog(DailySpinDialog.class, param);
                        }
                    });
                    break;
                case 12: //renew日常转盘状态
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.updateDialog(DailySpinDialog.class, param);
                        }
                    });
                    break;
                case 13: //facebook login
                    activity.runOnUiThread(() -> FacebookLoginUtil.login(activity));
                    break;
                case 14:
                    activity.runOnUiThread(() -> {
                        // Code 14 shows the notification-settings toast only when notifications
                        // are turned off for the app.
                        if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                            ToastUtil.settingNotification(activity);
                        }
                    });
                    break;
                case 15: //facebook logout
                    activity.runOnUiThread(FacebookLoginUtil::logout);
                    break;
                case 16: //start tapjoy
                    activity.runOnUiThread(activity::startTapjoy);
                    break;
                // Code 10001 finishes every tracked activity and kills the process, through
                // FortuneApp.programExit.
                case 10001: //exit program
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FortuneApp.getInstance().programExit();
                        }
                    });
                    break;
                default:
            }
        }
    }

    /**
     * The codes are 0 rewarded video loaded, 1 interstitial loaded, 2 rewarded video completed, 3
     * banner loaded, 4 native ad loaded and 5 Tapjoy ready. It returns false for an unknown code,
     * a missing or destroyed activity, or missing Advertising.
     */
    public static boolean isAdLoaded(int type) {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null || activity.isDestroyed()) {
            return false;
        }
        Advertising advertising = activity.getAdvertising();
        if (advertising == null) {
            return false;
        }
        switch (type) {
            case 0:
                return advertising.isRewardedVideoAdLoaded();
            case 1:
                return advertising.isInterstitialAdLoaded();
            case 2:
                return advertising.isRewardedVideoCompleted();
            case 3:
                return advertising.isBannerAdLoaded();
            case 4:
                return advertising.isNativeAdLoaded();
            case 5:
                return activity.isTapjoyReady();
        }
        return false;
    }

    /**
     * Codes 1, 2, 3 and 5 compute a string from device state. Code 4 does too while AppActivity is
     * alive. Any other code, and code 4 without a live activity, returns param unchanged.
     */
    public static String format(int type, String param) {
        switch (type) {
            case 1: { //像素转换适配
                // 根据dpi获取当前屏幕适合的图片宽高
                DisplayMetrics displayMetrics = FortuneApp.getInstance().getResources().getDisplayMetrics();
                // For example, with densityDpi 480 the scale is 0.75. With param "1080#…" and
                // widthPixels 1080, 512 × 0.75 × 1080 / 1080 = 384, so the result is "384#384".
                float densityScale = (float) displayMetrics.densityDpi / 640;
                String[] sizes = param.split("#");
                int final_size = (int) (512 * densityScale * Float.parseFloat(sizes[0]) / displayMetrics.widthPixels);
                // The second value always equals the first, because multiplying by 512 and then
                // dividing by 512 gives the same int back.
                int final_size2 = final_size * 512 / 512;
                return final_size + "#" + final_size2;
            }
            case 2: { //根据dp计算相对的百分比位置
                DisplayMetrics dm = FortuneApp.getInstance().getResources().getDisplayMetrics();
                // This is param in dp converted to pixels by UiUtil, as a fraction of screen
                // height. For example, 300 px on a 1920 px screen gives "0.15625".
                float final_size = UiUtil.dp2px(FortuneApp.getInstance(), Float.parseFloat(param)) * 1.0f / dm.heightPixels;
                return final_size + "";
            }
            case 3:
                // This is "true" only when both AF_STATUS and ADJUST_STATUS equal "Organic",
                // ignoring case. A null status on either side gives "false".
                return String.valueOf("Organic".equalsIgnoreCase(FortuneApp.AF_STATUS) && "Organic".equalsIgnoreCase(FortuneApp.ADJUST_STATUS));
            // Reports whether AppActivity currently shows a dialog. Without a live activity, the
            // break falls through to returning param.
            case 4: {
                AppActivity activity = AppActivity.getInstance();
                if (activity != null && !activity.isDestroyed()) {
                    return String.valueOf(activity.dialogShown());
                }
            } break;
            case 5: {
                return String.valueOf(NotificationManagerCompat.from(FortuneApp.getInstance()).areNotificationsEnabled());
            }
            default:
        }
        return param;
    }

    /**
     * Both wrappers pass their strings straight to Statistics and do no parsing of their own.
     */
    public static void fyberWorthEvent(String worth) {
        Statistics.fyberEvent(worth);
    }

    public static void adjustEvent(String token, String revenue) {
        Statistics.adjustEvent(token, revenue);
    }
}
