/*
 * Defines the ad provider contract used across the app: loading checks, show and hide calls for
 * interstitial, native, banner and rewarded video ads, plus lifecycle hooks. Factory is the single
 * place that picks the implementation and always builds a new MoPubAdvertising. The interface also
 * holds shared constants: analytics event names, each ad SDK's package prefix, a load delay and a
 * request code.
 */
package vip.luckfun.fortune.advertising;

import android.content.Intent;

import vip.luckfun.fortune.AppActivity;

/**
 * Common contract for the app's ad provider. getNativeAd() holds a MoPub NativeAd, which its
 * callers unwrap to the network's ad beneath it.
 */
public interface Advertising {

    int NATIVE_NULL = 100;
    int BANNER_SCRATCH_CARD = 200;

    boolean isInterstitialAdLoaded();

    boolean isNativeAdLoaded();

    boolean isBannerAdLoaded();

    boolean isRewardedVideoAdLoaded();

    boolean isRewardedVideoCompleted();

    void initial(String placement);

    void showInterstitialAd();

    void showNativeAd();

    void reloadNativeAd(boolean delay);

    void showBanner(float x, float y, float width, float height, float dw, float dh);

    void hideBanner();

    void showRewardedVideoAd();

    /**
     * Returned as Object, so callers must cast it to the MoPub NativeAd before unwrapping it.
     */
    Object getNativeAd();

    void destroyNativeAd();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void destroy();

    public class Factory {

        /**
         * Each call returns a new instance tied to the given activity, not a cached one.
         */
        public static Advertising getAdvertising(AppActivity activity) {
            return new MoPubAdvertising(activity);
        }
    }

    // 广告事件名
    String ADMOB_EVENT = "ad_watched_admob";
    /**
     * NativeBanner passes ADMOB_NATIVE_EVENT or FACEBOOK_NATIVE_EVENT to appsflyerTrack after a
     * native banner is shown.
     */
    String FACEBOOK_EVENT = "ad_watched_facebook";
    String VUNGLE_EVENT = "ad_watched_vungle";
    String ADCOLONY_EVENT = "ad_watched_adcolony";
    String UNITY_EVENT = "ad_watched_unity";
    String CHARTBOOST_EVENT = "ad_watched_chartboost";
    // Banner 广告
    String BANNER_EVENT = "ad_watched_banner";
    String BANNER_CLICKED_EVENT = "ad_clicked_banner";
    String ADMOB_NATIVE_EVENT = "ad_watched_admob_native";
    String FACEBOOK_NATIVE_EVENT = "ad_watched_facebook_native";
    String APPLOVIN_EVENT = "ad_watched_applovin";
    String IRONSOURCE_EVENT = "ad_watched_ironsource";

    // 广告平台类包名
    String PREFIX_ADMOB = "com.google.android.gms.ads.";
    /**
     * Package-name prefixes of each ad SDK's classes.
     */
    String PREFIX_FACEBOOK = "com.facebook.";
    String PREFIX_VUNGLE = "com.vungle.warren.ui.";
    String PREFIX_ADCOLONY = "com.adcolony.sdk.";
    String PREFIX_APPLOVIN = "com.applovin.adview.";
    String PREFIX_UNITY3D = "com.unity3d.";
    String PREFIX_CHARTBOOST = "com.chartboost.sdk.";
    String PREFIX_IRONSOURCE = "com.ironsource.sdk.controller.";

    // 加载广告延迟 8 秒
    long LOAD_AD_DELAY = 8 * 1000;

    /**
     * The delay above is in milliseconds: 8 * 1000 = 8000.
     */
    int NATIVE_AD_REQUEST_CODE = 811;
}
