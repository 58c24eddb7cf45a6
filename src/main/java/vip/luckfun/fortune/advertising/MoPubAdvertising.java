/*
 * Wraps the MoPub SDK, with AdMob and Facebook native rendering and AppsFlyer tracking, behind the
 * Advertising interface for the game activity, covering rewarded video, interstitial, banner and
 * native ads. Setup happens in two halves. The constructor starts SDK initialization and builds
 * the banner view, while initial() receives the ad unit ids from the Lua side; whichever of
 * onInitializationFinished and a valid initial() comes second creates and loads every ad. SDK
 * listener callbacks update per-format flags and maps that the is...Loaded queries read, and they
 * report closes back to Lua on the GL thread. Failed loads are retried through a main-looper
 * Handler keyed by message codes, and reflection into SDK internals recovers which network and
 * placement served each ad for "ad_custom" and tracking events.
 */
package vip.luckfun.fortune.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.ads.InterstitialAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.mopub.common.BaseAdapterConfiguration;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.util.Json;
import com.mopub.mobileads.AdColonyInterstitial;
import com.mopub.mobileads.AppLovinBanner;
import com.mopub.mobileads.AppLovinInterstitial;
import com.mopub.mobileads.CustomEventBannerAdapter;
import com.mopub.mobileads.CustomEventInterstitialAdapter;
import com.mopub.mobileads.CustomEventRewardedAd;
import com.mopub.mobileads.FacebookBanner;
import com.mopub.mobileads.FacebookInterstitial;
import com.mopub.mobileads.GooglePlayServicesBanner;
import com.mopub.mobileads.GooglePlayServicesInterstitial;
import com.mopub.mobileads.HyprMXRewardedVideo;
import com.mopub.mobileads.IronSourceInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.UnityBanner;
import com.mopub.mobileads.UnityInterstitial;
import com.mopub.mobileads.VungleInterstitial;
import com.mopub.mobileads.factories.MoPubViewFactory;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.GooglePlayServicesAdRenderer;
import com.mopub.nativeads.GooglePlayServicesNative;
import com.mopub.nativeads.MediaViewBinder;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import vip.luckfun.fortune.AppActivity;
import vip.luckfun.fortune.FortuneApp;
import vip.luckfun.fortune.LuaHelper;
import vip.luckfun.fortune.R;
import vip.luckfun.fortune.activity.NativeAdActivity;
import vip.luckfun.fortune.utils.LogUtil;
import vip.luckfun.fortune.utils.Statistics;
import vip.luckfun.fortune.utils.StringUtil;
import vip.luckfun.fortune.utils.UiUtil;

/**
 * One object is the listener for every SDK it drives: MoPub initialization, interstitials,
 * rewarded videos, banners, MoPub native loads and native events, the AdMob AdLoader and its
 * AdListener, and its own Handler messages.
 */
public class MoPubAdvertising extends AdListener implements Advertising, SdkInitializationListener, MoPubInterstitial.InterstitialAdListener, MoPubRewardedVideoListener, MoPubView.BannerAdListener, UnifiedNativeAd.OnUnifiedNativeAdLoadedListener, Handler.Callback, MoPubNative.MoPubNativeNetworkListener,NativeAd.MoPubNativeEventListener {

    private static final String TAG = "MoPub";
    private static final boolean IS_TEST = false;
    // 上下文
    private AppActivity activity;
    //  激励视频 广告ID
    private String rewarded_video_unit_id;
    //  横幅广告ID
    private String banner_unit_id;
    //　插屏广告
    private String interstitial_unit_id;
    //　原生广告
    private String native_unit_id;
    //　用户ID
    private String user_id;
    //  插屏 广告展示类型
    private String interstitialType;
    //  横幅 广告展示类型
    private String bannerType;
    //  广告来源
    private String ad_source;
    // 插屏广告
    private MoPubInterstitial interstitial_ad;
    //　横幅广告
    private MoPubView moPubView;
    //　原生广告
    private MoPubNative moPubNative;
    //　原生广告加载状态
    private boolean isLoadingNativeAd;
    //　原生广告
    private ArrayList<NativeAd> loadedNativeAds;
    //　原生广告加载对象
    private AdLoader adLoader;
    //  激励视频广告ID列表
    private String[] video_unit_id_list;

    /**
     * Set by onInitializationFinished. Together with luaInitialized it gates initAllAd, and
     * initInterstitial does nothing until it is true.
     */
    private boolean sdkInitialized;
    /**
     * Set by initial() once the ids are parsed, and cleared by destroy().
     */
    private boolean luaInitialized;
    /**
     * Reported by isBannerAdLoaded: true after onBannerLoaded, false after onBannerFailed.
     */
    private boolean bannerAdLoaded;
    /**
     * Whether the game currently wants the banner visible; onBannerLoaded uses it so that a banner
     * loading after hideBanner stays hidden.
     */
    private boolean bannerShown;
    /**
     * These two hold the banner's visibility and child count from the previous global layout pass,
     * so the layout listener can tell when new ad content has appeared.
     */
    private boolean bannerVisible;
    private int bannerChildrenCount;
    /**
     * Small badge image that the layout listener keeps as the banner's top-most child.
     */
    private ImageView adLabel;

    //　激励视频广告用
    private final Map<String, Boolean> rewardedVideoAdLoadedMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Like rewardedVideoAdLoadedMap, these maps are keyed by MoPub ad unit id. The clicked and
     * completed entries are reset to false when a video starts and are read when it closes; the
     * failed entry records the latest load outcome.
     */
    private final Map<String, Boolean> rewardedVideoClickedMap = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Boolean> rewardedVideoCompletedMap = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Boolean> rewardedVideoFailedMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * initial() fills this map with the keys "uid_key_1", "uid_key_2" and so on, one for each
     * rewarded unit after the first "@@@" piece. Its values are the units that get loaded and
     * shown.
     */
    private final Map<String, String> rewardedVideoUnitMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Unit picked by the most recent showRewardedVideoAd. The next call prefers a different ready
     * unit, so shows rotate among units.
     */
    private String lastVideoUid;

    /**
     * Runs delayed retries and tracking on the main thread. handleMessage maps code 1 to an
     * interstitial reload, 2 to a banner reload, 3 and 4 to native reloads, 5 to a rewarded reload
     * and 827 to impression tracking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);

    /**
     * Set by any onRewardedVideoCompleted and cleared by onRewardedVideoStarted, so it describes
     * only the latest video.
     */
    private boolean rewardedVideoCompleted;
    /**
     * interstitialAdLoaded is set on load and cleared on dismiss. interstitialFailed records that
     * the last load failed and is cleared by the next success.
     */
    private boolean interstitialAdLoaded;
    private boolean interstitialFailed;
    /**
     * Cleared when an interstitial is shown, set on click, then copied into the ad_closed event on
     * dismiss.
     */
    private boolean interstitialClicked;
    private boolean rewardedVideoFailed;

    /**
     * Holds, per unit, the millisecond timestamp string passed as custom data when the video was
     * shown; onRewardedVideoClosed reads and removes it.
     */
    private final Map<String, String> rewardedVideoLoadTimeMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Sent as "type" in the native ad_custom event.
     */
    private int nativeType = NATIVE_NULL;

    /**
     * Only starts SDK initialization and builds the banner view; no ad is requested until
     * initial() supplies unit ids.
     */
    MoPubAdvertising(AppActivity activity) {
        this.loadedNativeAds = new ArrayList<>();
        this.activity = activity;
        init(activity);
    }

    /**
     * Starts MoPub initialization with this object as the completion listener, registers the
     * rewarded-video listener, and hands a new banner view to the activity's addBanner. It creates
     * no ad units; those wait for initAllAd. The log level follows LogUtil.isDebug().
     */
    public void init(AppActivity context) {
        rewarded_video_unit_id = "";

        MoPub.initializeSdk(context, new SdkConfiguration.Builder(rewarded_video_unit_id)
                        .withLogLevel(LogUtil.isDebug() ? MoPubLog.LogLevel.DEBUG : MoPubLog.LogLevel.NONE)
                        .withLegitimateInterestAllowed(false)
                        .build(),
                this);
        MoPubRewardedVideos.setRewardedVideoListener(this);
        moPubView = MoPubViewFactory.create(context);
        moPubView.setBannerAdListener(this);
        context.addBanner(moPubView);
        // The badge is 20 by 14 dp. The layout listener below adds it to the banner view; it is
        // not added here.
        adLabel = new ImageView(context);
        adLabel.setImageResource(R.drawable.ad_lable);
        adLabel.setLayoutParams(new FrameLayout.LayoutParams(UiUtil.dp2px(context, 20), UiUtil.dp2px(context, 14)));
        ViewTreeObserver viewTreeObserver = moPubView.getViewTreeObserver();
        if (viewTreeObserver != null) {
            // Runs on every layout pass of the banner. It re-appends the badge whenever the badge
            // is missing or is not the last child, so the badge draws over ad views that the SDK
            // adds later.
            viewTreeObserver.addOnGlobalLayoutListener(() -> {
                LogUtil.d(TAG, "viewTreeObserver", moPubView.getChildCount());
                int index = moPubView.indexOfChild(adLabel);
                if (index == -1 || index != moPubView.getChildCount() - 1) {
                    moPubView.removeView(adLabel);
                    moPubView.addView(adLabel);
                }
                int childCount = moPubView.getChildCount();
                // More than one child means an ad view is present beside the badge; when the badge
                // is the only child it is hidden.
                adLabel.setVisibility(childCount > 1 ? View.VISIBLE : View.INVISIBLE);
                // Fires an ad_custom event when the visible banner either has just become visible
                // with content or has gained children since the last pass, for example going from
                // 1 child (the badge) to 2 after a load. A pass with an unchanged count while
                // visible sends nothing.
                if (moPubView.getVisibility() == View.VISIBLE && ((!bannerVisible && childCount > 1) || (childCount > 1 && childCount > bannerChildrenCount))) {
                    // Index 0 is the network placement id and index 1 the network name, with the
                    // fallbacks that getSourceBannerAdUnitId applies.
                    String[] strings = getSourceBannerAdUnitId(moPubView);
                    Map<String, String> map = new HashMap<>();
                    map.put("network_id", strings[0]);
                    map.put("ad_source", strings[1]);
                    map.put("type", String.valueOf(BANNER_SCRATCH_CARD));
                    AppActivity.dispatchEvent("ad_custom", Json.mapToJsonString(map));
                }
                // Saved after the check so the next pass compares against this one.
                bannerChildrenCount = moPubView.getChildCount();
                bannerVisible = moPubView.getVisibility() == View.VISIBLE;
            });
        }
    }

    private void setAd_source(String ad_source) {
        this.ad_source = ad_source;
    }

    /**
     * Set by appsflyerTrack from the top activity's class name; returns "" until the first tracked
     * show.
     */
    public String getAd_source() {
        return ad_source == null ? "" : ad_source;
    }

    /**
     * "A" or "X", in any case, selects a MoPub interstitial and "B" selects the native path. Any
     * other value, or null, selects neither, and then load and show do nothing and the loaded
     * check returns false.
     */
    private boolean isInterstitialA() {
        return "A".equalsIgnoreCase(interstitialType) || "X".equalsIgnoreCase(interstitialType);
    }

    private boolean isInterstitialB() {
        return "B".equalsIgnoreCase(interstitialType);
    }

    /**
     * Same A/X versus B split for the banner. It decides whether the banner auto-refreshes or is
     * refreshed by hideBanner.
     */
    private boolean isBannerA() {
        return "A".equalsIgnoreCase(bannerType) || "X".equalsIgnoreCase(bannerType);
    }

    private boolean isBannerB() {
        return "B".equalsIgnoreCase(bannerType);
    }


    /**
     * A mode needs initInterstitial to have created interstitial_ad first. B mode starts an AdMob
     * AdLoader request.
     */
    private void loadInterstitial() {
        if (isInterstitialA()) {
            if (interstitial_ad != null) {
                interstitial_ad.load();
            }
        } else if (isInterstitialB()) {
            loadNative();
        }
    }

    /**
     * Iterates the uid_key map, so the first "@@@" piece of the rewarded id string is never loaded
     * here.
     */
    private void loadAllRewardVideo() {
        for (String unitId : rewardedVideoUnitMap.values()) {
            if (!TextUtils.isEmpty(unitId)) {
                loadRewardedVideo(unitId);
            }
        }
    }

    private void loadRewardedVideo(String value) {
        // Nothing is requested without a user id from initial(). The user id goes in as the last
        // request parameter.
        if (value == null || user_id == null) {
            return;
        }
        MoPubRewardedVideos.loadRewardedVideo(value, new MoPubRewardedVideoManager.RequestParameters(null, null, null, user_id));
    }

    /**
     * Does nothing until the SDK has finished initializing.
     */
    private void initInterstitial() {
        if (sdkInitialized) {
            if (isInterstitialA()) {
                // An interstitial unit that StringUtil.isNullString rejects falls back to the
                // mopub_interstitial_ad_unit_id resource. One from an earlier initial() is destroyed.
                if (interstitial_ad != null) {
                    interstitial_ad.destroy();
                }
                interstitial_ad = new MoPubInterstitial(activity, StringUtil.isNullString(interstitial_unit_id) ? activity.getString(R.string.mopub_interstitial_ad_unit_id) : interstitial_unit_id);
                interstitial_ad.setInterstitialAdListener(this);
            } else if (isInterstitialB()) {
                initNative();
            }
        }
    }

    /**
     * Sets the unit on the banner view created in init(). A mode lets MoPub auto-refresh; B mode
     * turns auto-refresh off, so new banners come only from loadBanner, the failure retry and
     * hideBanner's forceRefresh.
     */
    private void initBanner() {
        if (moPubView != null) {
            moPubView.setAdUnitId(banner_unit_id);
            if (isBannerA()) {
                moPubView.setAutorefreshEnabled(true);
            } else if (isBannerB()) {
                moPubView.setAutorefreshEnabled(false);
            }
        }
    }

    private void loadBanner() {
        if (moPubView != null) {
            moPubView.loadAd();
        }
    }

    /**
     * Builds, without loading, an AdMob loader for landscape single-image native ads with
     * AdChoices at the bottom left, using native_unit_id from initial(). This object receives the
     * loaded ads and the failures.
     */
    private void initNative() {
        if (adLoader == null && native_unit_id == null) {
            return;
        }
        AdLoader.Builder builder = new AdLoader.Builder(activity, native_unit_id).forUnifiedNativeAd(this).withAdListener(this);
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setImageOrientation(NativeAdOptions.ORIENTATION_LANDSCAPE).setRequestMultipleImages(false).setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_LEFT).build();
        builder.withNativeAdOptions(adOptions);
        adLoader = builder.build();
    }

    private void loadNative() {
        // Skips while a previous request is still in flight, so repeated calls do not stack
        // requests.
        if (adLoader != null && !adLoader.isLoading()) {
            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Called once both initialization halves are done. Each init step comes before its load
     * because the load methods use the objects the init methods create, for example
     * initMopubNativeAd before loadMopubNativeAd.
     */
    private void initAllAd() {
        loadAllRewardVideo();
        initInterstitial();
        loadInterstitial();
        initBanner();
        loadBanner();
        initMopubNativeAd();
        loadMopubNativeAd();
    }

    @Override
    public void initial(String id) {
        LogUtil.d(TAG, id);
        if (id == null || !id.contains("##")) {
            return;
        }
        String[] ids = id.split("##");
        if (ids.length < 6) {
            return;
        }
        rewarded_video_unit_id = ids[0];
        // Index 0 of this split stays in the list, but every loop over the list starts at 1.
        video_unit_id_list = rewarded_video_unit_id.split("@@@");
        for (int i = 1; i < video_unit_id_list.length; i++) {
            rewardedVideoUnitMap.put("uid_key_" + i, video_unit_id_list[i]);
        }
        user_id = ids[1];
        interstitialType = ids[2];
        bannerType = ids[3];
        banner_unit_id = ids[4];
        interstitial_unit_id = ids[5];
        if (ids.length > 6) {
            native_unit_id = ids[6];
        }
        // Both initial() and onInitializationFinished set and check the two flags under this lock,
        // so whichever arrives second calls initAllAd.
        synchronized (this) {
            luaInitialized = true;
            if (sdkInitialized && luaInitialized) {
                initAllAd();
            }
        }
    }

    /**
     * Reads MoPub's private singleton map from ad unit to network adapter by reflection, then
     * walks the rewarded units in list order. A unit backed by HyprMX ends the walk with this
     * class's own loaded flag as the answer. A unit that is both flagged loaded and reported ready
     * by MoPub ends it with true. A reflection failure, or a call before initial() has built the
     * list, lands in the catch and returns false.
     */
    @Override
    public boolean isRewardedVideoAdLoaded() {
        boolean loadAd = false;
        try {
            Field singletonField = MoPubRewardedVideoManager.class.getDeclaredField("sInstance");
            singletonField.setAccessible(true);
            Object sInstance = singletonField.get(null);
            Field mRewardedAdDataField = MoPubRewardedVideoManager.class.getDeclaredField("mRewardedAdData");
            mRewardedAdDataField.setAccessible(true);
            Object mRewardedAdData = mRewardedAdDataField.get(sInstance);
            Field mAdUnitToCustomEventMapField = mRewardedAdData.getClass().getDeclaredField("mAdUnitToCustomEventMap");
            mAdUnitToCustomEventMapField.setAccessible(true);
            Map<String, Object> mAdUnitToCustomEventMap = (Map)mAdUnitToCustomEventMapField.get(mRewardedAdData);

            for (int i = 1; i < video_unit_id_list.length; i++) {
                // Empty pieces, as in "a@@@@@@b", are skipped.
                if ("".equals(video_unit_id_list[i])) continue;
                Boolean loaded = rewardedVideoAdLoadedMap.get(video_unit_id_list[i]);
                // A unit that has had no load callback yet counts as not loaded.
                boolean successLoad  = loaded == null ? false : loaded;
                if (mAdUnitToCustomEventMap.get(video_unit_id_list[i]) instanceof HyprMXRewardedVideo) {
                    loadAd = successLoad;
                    break;
                }

                boolean hasAd = MoPubRewardedVideos.hasRewardedVideo(video_unit_id_list[i]);
                // The unit is flagged loaded but MoPub has no ad for it, so a reload of that unit
                // is scheduled in 500 ms. removeMessages(5) drops any pending rewarded reload
                // first, so only the latest such unit is retried.
                if (successLoad && !hasAd) {
                    handler.removeMessages(5);
                    handler.sendMessageDelayed(Message.obtain(handler, 5, video_unit_id_list[i]), 500);
                }

                if (successLoad && hasAd) {
                    loadAd =  true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loadAd;
    }

    @Override
    public boolean isInterstitialAdLoaded() {
        LogUtil.d(TAG, "isInterstitialAdLoaded", interstitialAdLoaded);
        // In A mode, each query that finds no ad after a failed load is counted as an
        // ad_load_failed funnel event.
        if (isInterstitialA()) {
            if (!interstitialAdLoaded && interstitialFailed) {
                Statistics.funnelEvent("ad_load_failed", null);
            }
            return interstitialAdLoaded;
        } else if (isInterstitialB()) {
            // B mode reports the MoPub native ad queue, and an empty queue also counts an
            // ad_load_failed event.
            return isNativeAdLoaded();
        }
        return false;
    }

    @Override
    public boolean isNativeAdLoaded() {
        // Only the head of the queue is checked, matching getNativeAd, onImpression and onClick,
        // which all use index 0.
        if (loadedNativeAds.size() <= 0) {
            Statistics.funnelEvent("ad_load_failed", null);
            return false;
        } else {
            NativeAd nativeAd = loadedNativeAds.get(0);
            return nativeAd != null;
        }
    }

    @Override
    public boolean isRewardedVideoCompleted() {
        LogUtil.d(TAG, "isRewardedVideoCompleted", rewardedVideoCompleted);
        return rewardedVideoCompleted;
    }

    @Override
    public boolean isBannerAdLoaded() {
        LogUtil.d(TAG, "isBannerAdLoaded", bannerAdLoaded);
        return bannerAdLoaded;
    }

    /**
     * Picks the first ready unit that differs from the previously shown one, so consecutive calls
     * alternate among ready units. The order comes from iterating the unit map's values, not from
     * uid_key order. If no other unit is ready it falls back to the last shown unit, and when
     * nothing is ready nothing is shown.
     */
    @Override
    public void showRewardedVideoAd() {
        boolean shown = false;
        for (String unitId : rewardedVideoUnitMap.values()) {
            if (!TextUtils.isEmpty(unitId) && MoPubRewardedVideos.hasRewardedVideo(unitId) && !TextUtils.equals(unitId, lastVideoUid)) {
                // The current time is passed as the show's custom data and stored per unit, so
                // onRewardedVideoClosed can return it to Lua.
                String loadTime = String.valueOf(System.currentTimeMillis());
                rewardedVideoLoadTimeMap.put(unitId, loadTime);
                lastVideoUid = unitId;
                MoPubRewardedVideos.showRewardedVideo(unitId, loadTime);
                shown = true;
                break;
            }
        }
        if (!shown && !TextUtils.isEmpty(lastVideoUid) && MoPubRewardedVideos.hasRewardedVideo(lastVideoUid)) {
            String loadTime = String.valueOf(System.currentTimeMillis());
            rewardedVideoLoadTimeMap.put(lastVideoUid, loadTime);
            MoPubRewardedVideos.showRewardedVideo(lastVideoUid, loadTime);
        }
    }

    @Override
    public void showInterstitialAd() {
        // A mode shows only when MoPub reports the interstitial ready; otherwise the call does
        // nothing and no close event is sent.
        if (isInterstitialA()) {
            if (interstitial_ad != null && interstitial_ad.isReady()) {
                interstitial_ad.show();
            }
        } else if (isInterstitialB()) {
            showNativeAd();
        }
    }

    @Override
    public void showNativeAd() {
        // Opens NativeAdActivity. Its result comes back under NATIVE_AD_REQUEST_CODE in
        // onActivityResult and triggers onNativeClosed. Message 827 reads the top activity 500 ms
        // later for impression tracking, and removing a pending 827 first keeps a single track per
        // burst of shows.
        if (loadedNativeAds.size() > 0) {
            activity.startActivityForResult(new Intent(activity, NativeAdActivity.class), NATIVE_AD_REQUEST_CODE);
            handler.removeMessages(827);
            handler.sendEmptyMessageDelayed(827, 500);
        }
    }

    @Override
    public void showBanner(float x, float y, float width, float height, float dw, float dh) {
        if (moPubView == null) {
            return;
        }
        bannerShown = true;
        moPubView.setVisibility(View.VISIBLE);
        setBannerLocation(x, y, width, height, dw, dh);
    }

    @Override
    public void hideBanner() {
        bannerShown = false;
        moPubView.setVisibility(View.INVISIBLE);
        if (isBannerB()) {
            LogUtil.d(TAG, "forceRefresh");
            moPubView.forceRefresh();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the native ad activity's result is handled; its result code and data are ignored.
        switch (requestCode) {
            case NATIVE_AD_REQUEST_CODE:
                onNativeClosed();
                break;
            default:
                break;
        }
    }

    @Override
    public void destroy() {
        if (interstitial_ad != null) {
            interstitial_ad.destroy();
        }
        handler.removeCallbacksAndMessages(null);
        activity = null;
        rewarded_video_unit_id = null;
        interstitialType = null;
        luaInitialized = false;
        if (moPubView != null) {
            moPubView.destroy();
        }
        for (int i = 0; i < loadedNativeAds.size(); i++) {
            NativeAd ad = loadedNativeAds.get(i);
            ad.destroy();
        }
        loadedNativeAds.clear();
    }

    @Override
    public void onInitializationFinished() {
        synchronized (this) {
            sdkInitialized = true;
            if (luaInitialized) {
                initAllAd();
            }
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        LogUtil.d(TAG, "=====onInterstitialLoaded====");
        interstitialAdLoaded = true;
        interstitialFailed = false;
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        LogUtil.d(TAG, "=====onInterstitialFailed===="+errorCode);
        // Set before the activity check, so isInterstitialAdLoaded can count the failure even
        // after the activity is gone.
        interstitialFailed = true;
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        // Lua receives ad_closed with only the "interstitial##" prefix and no source, click or
        // network fields. The load is then retried after LOAD_AD_DELAY through message 1.
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                LuaHelper.dispatchEvent("ad_closed", "interstitial##");
            }
        });
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, LOAD_AD_DELAY);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        LogUtil.d(TAG, "=====onInterstitialShown====");
        // Resets the click flag for this showing and schedules the 827 top-activity check, which
        // sets ad_source and tracks the impression.
        interstitialClicked = false;
        Statistics.funnelEvent("ad_opened", null);
        handler.removeMessages(827);
        handler.sendEmptyMessageDelayed(827, 500);
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        LogUtil.d(TAG, "=====onInterstitialClicked====");
        interstitialClicked = true;
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        LogUtil.d(TAG, "=====onInterstitialDismissed====");
        // The click flag and network id are captured before hopping to the GL thread. The event
        // joins source, click and network with "##", as in
        // "interstitial##admob##false##<placement>", and then the next interstitial is loaded.
        interstitialAdLoaded = false;
        boolean clicked = interstitialClicked;
        String adNetworkId = getSourceInterstitialAdUnitId(interstitial);
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                LuaHelper.dispatchEvent("ad_closed", "interstitial##" + getAd_source() + "##" + clicked + "##" + adNetworkId);
            }
        });
        loadInterstitial();
    }

    /**
     * Called from onActivityResult when NativeAdActivity returns. It reports the close with the
     * source set by appsflyerTrack and loads the next interstitial; in B mode that load starts an
     * AdMob loader request.
     */
    public void onNativeClosed() {
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                LuaHelper.dispatchEvent("ad_closed", "interstitial##" + getAd_source());
            }
        });
        loadInterstitial();
    }

    @Override
    public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
        LogUtil.d(TAG, "=====onRewardedVideoLoadSuccess====", adUnitId);
        // Clearing the failed flag here means the failed map reflects only the latest attempt for
        // the unit.
        rewardedVideoAdLoadedMap.put(adUnitId, true);
        rewardedVideoFailedMap.put(adUnitId, false);
    }

    @Override
    public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
        LogUtil.d(TAG, "=====onRewardedVideoLoadFailure===="+adUnitId+"===="+errorCode);
        // Retries the same unit after 1000 ms through message 5. Removing pending 5s first means
        // that when several units fail close together, only the most recent one is retried. Once
        // the activity is null or destroyed, no retry is scheduled.
        rewardedVideoFailedMap.put(adUnitId, true);
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
            }
        });
        handler.removeMessages(5);
        handler.sendMessageDelayed(Message.obtain(handler, 5, adUnitId), 1000);
    }

    @Override
    public void onRewardedVideoStarted(@NonNull String adUnitId) {
        LogUtil.d(TAG, "=====onRewardedVideoStarted====");
        Statistics.funnelEvent("ad_opened", null);
        rewardedVideoCompleted = false;
        rewardedVideoClickedMap.put(adUnitId, false);
        rewardedVideoCompletedMap.put(adUnitId, false);
        handler.removeMessages(827);
        handler.sendEmptyMessageDelayed(827, 500);
    }

    @Override
    public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
        LogUtil.d(TAG, "=====onRewardedVideoPlaybackError===="+errorCode);
    }

    @Override
    public void onRewardedVideoClicked(@NonNull String adUnitId) {
        LogUtil.d(TAG, "=====onRewardedVideoClicked====");
        rewardedVideoClickedMap.put(adUnitId, true);
    }

    @Override
    public void onRewardedVideoClosed(@NonNull String adUnitId) {
        System.out.println("video广告closed___________" + adUnitId);
        rewardedVideoAdLoadedMap.put(adUnitId, false);
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        // Removed after reading, so each show's time is reported once.
        String loadTime = StringUtil.wrap(rewardedVideoLoadTimeMap.get(adUnitId));
        rewardedVideoLoadTimeMap.remove(adUnitId);
        boolean completed = rewardedVideoCompletedMap.get(adUnitId) != null ? rewardedVideoCompletedMap.get(adUnitId) : false;
        boolean clicked =rewardedVideoClickedMap.get(adUnitId) != null ? rewardedVideoClickedMap.get(adUnitId) : false;
        // Falls back to "unit_id_uncertainty" when the adapter cannot be read.
        String adNetworkId = getSourceRewardedVideoAdUnitId(adUnitId);
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                LuaHelper.dispatchEvent("ad_closed", "rewarded_video##" + getAd_source() + "##" + loadTime + "##" + completed + "##" + clicked + "##" + adNetworkId);
            }
        });
        LogUtil.d(TAG, "=====onRewardedVideoClosed====", adUnitId, loadTime, completed, clicked, adNetworkId);

        if (completed) {
            loadRewardedVideo(adUnitId);
        } else {
            loadRewardedVideo(adUnitId);
            Statistics.funnelEvent("ad_not_completed", null);
        }
    }

    @Override
    public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
        rewardedVideoCompleted = true;
        for (String adUnitId : adUnitIds) {
            LogUtil.d(TAG, "=====onRewardedVideoCompleted====", adUnitId);
            rewardedVideoCompletedMap.put(adUnitId, true);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 5:
                loadRewardedVideo((String) msg.obj);
                break;
            case 1:
                loadInterstitial();
                break;
            case 2:
                loadBanner();
                break;
            case 3:
                loadMopubNativeAd();
                break;
            case 4:
                loadMopubNativeAd();
                break;
            case 827:
                appsflyerTrack(activity,null);
                break;
        }
        return true;
    }

    /**
     * Converts design coordinates to pixels. Width scales by screen width over dw, height and
     * margin scale by screen height over dh, and the height never drops below 50 dp. Example on a
     * 1080×1920 screen with dw 720, dh 1280 and 50 dp = 150 px: x 0 and width 720 give a width of
     * 1080. y 100 and height 20 give calHeight (100−20)×1.5 = 120, so the height is 150.
     * bottomMargin is round(20×1.5) − min(120−150, 2) = 30 + 30 = 60.
     */
    private void setBannerLocation(float x, float y, float width, float height, float dw, float dh) {
        if (moPubView == null) {
            return;
        }
        Point point = new Point();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getSize(point);
        LogUtil.d(TAG, x, y, width, height, dw, dh, point.x, point.y);
        // The cast requires the banner view to carry FrameLayout layout params.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) moPubView.getLayoutParams();
        float ratio = point.y / dh;
        int minHeight = UiUtil.dp2px(activity, 50);
        layoutParams.width = (int) ((width - x) * point.x / dw);
        int calHeight = (int) ((y - height) * ratio);
        layoutParams.height = Math.max(calHeight, minHeight);
        // bottom 2px
        layoutParams.bottomMargin = Math.round(height * ratio) - Math.min(calHeight - minHeight, 2);
        LogUtil.d(TAG, layoutParams.width, layoutParams.height, layoutParams.bottomMargin);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        moPubView.setLayoutParams(layoutParams);
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        LogUtil.d(TAG, "onBannerLoaded");
        bannerAdLoaded = true;
        // A banner that loads while hidden stays invisible until showBanner.
        banner.setVisibility(bannerShown ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        LogUtil.d(TAG, "onBannerFailed"+errorCode);
        // Retries through message 2 after LOAD_AD_DELAY.
        bannerAdLoaded = false;
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, LOAD_AD_DELAY);
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
        LogUtil.d(TAG, "onBannerClicked");
        // Clicks are tracked under a fixed event name instead of the top-activity lookup.
        appsflyerTrack(activity, BANNER_CLICKED_EVENT);
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
        LogUtil.d(TAG, "onBannerExpanded");
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
        LogUtil.d(TAG, "onBannerCollapsed");
    }

    @Override
    public void onAdFailedToLoad(int i) {
        LogUtil.d(TAG, "onAdFailedToLoad", i);
        handler.removeMessages(3);
        handler.sendEmptyMessageDelayed(3, LOAD_AD_DELAY);
    }

    /**
     * Replaces any existing MoPubNative with one for native_unit_id and registers the AdMob
     * (landscape, AdChoices top right) and Facebook renderers. It marks a load as in progress,
     * which setNativeAd clears when an ad arrives, but it does not start a request itself.
     */
    private void initMopubNativeAd() {
        isLoadingNativeAd = true;
        Map<String, Object> localExtras = new HashMap();
        localExtras.put("orientation_preference", NativeAdOptions.ORIENTATION_LANDSCAPE);
        localExtras.put("ad_choices_placement", NativeAdOptions.ADCHOICES_TOP_RIGHT);
        MediaViewBinder viewBinder = new MediaViewBinder.Builder(R.layout.layout_native_ad).build(); // 创建googleNativeAd专用binder

        GooglePlayServicesAdRenderer googlePlayServicesAdRenderer = new GooglePlayServicesAdRenderer(viewBinder);

        FacebookAdRenderer.FacebookViewBinder facebookViewBinder = new FacebookAdRenderer.FacebookViewBinder
                .Builder(R.layout.layout_facebook_native_banner)
                .build();
        FacebookAdRenderer facebookAdRenderer = new FacebookAdRenderer(facebookViewBinder);

        if (moPubNative != null) {
            moPubNative.destroy();
        }
        moPubNative = new MoPubNative(activity, native_unit_id, this);
        moPubNative.setLocalExtras(localExtras);
        moPubNative.registerAdRenderer(googlePlayServicesAdRenderer); // 使用googleNativeAd专用renderer
        moPubNative.registerAdRenderer(facebookAdRenderer); // 使用facebookNativeAd专用renderer
    }

    /**
     * Does nothing until initMopubNativeAd has built moPubNative. It asks for title, text,
     * call-to-action text, main image, icon and star rating.
     */
    private void loadMopubNativeAd() {
        if (moPubNative != null) {
            final EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                    RequestParameters.NativeAdAsset.TITLE,
                    RequestParameters.NativeAdAsset.TEXT,
                    RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                    RequestParameters.NativeAdAsset.MAIN_IMAGE,
                    RequestParameters.NativeAdAsset.ICON_IMAGE,
                    RequestParameters.NativeAdAsset.STAR_RATING
            );
            RequestParameters mRequestParameters = new RequestParameters.Builder().desiredAssets(desiredAssets).build();
            moPubNative.makeRequest(mRequestParameters);
        }
    }

    @Override
    public void destroyNativeAd() {
        destroyNativeAd(true);
    }

    /**
     * Always keeps at least one ad: the head is destroyed and removed only when two or more ads
     * are queued, so a single ad stays. A new request starts only while isLoadingNativeAd is
     * false.
     */
    private void destroyNativeAd(boolean isLoad) {
        if (loadedNativeAds.size() > 1) {
            NativeAd ad = loadedNativeAds.get(0);
            ad.destroy();
            loadedNativeAds.remove(0);
        }
        if (!isLoadingNativeAd) {
            loadMopubNativeAd();
        }
    }

    @Override
    public void reloadNativeAd(boolean autoReload) {
        // Trims the queue the same way, then always requests another ad.
        destroyNativeAd(autoReload);
        loadMopubNativeAd();
    }

    /**
     * Loaded ads are appended, so the queue head is the oldest; a null argument changes nothing.
     */
    void setNativeAd(NativeAd nativeAd) {
        if (nativeAd != null) {
            isLoadingNativeAd = false;
            this.loadedNativeAds.add(nativeAd);
        }

    }

    @Override
    public NativeAd getNativeAd() {
        if (loadedNativeAds.size() > 0) {
            return loadedNativeAds.get(0);
        }
        return null;
    }


    @Override
    public void onNativeLoad(NativeAd nativeAd) {
        LogUtil.d(TAG, "onNativeLoad",nativeAd.getAdUnitId());

        nativeAd.setMoPubNativeEventListener(this);
        setNativeAd(nativeAd);
    }


    @Override
    public void onNativeFail(NativeErrorCode errorCode) {
        LogUtil.d(TAG, "onNativeFail",errorCode);
        handler.removeMessages(3);
        handler.sendEmptyMessageDelayed(3, LOAD_AD_DELAY);
    }

    @Override
    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {


    }

    /**
     * 事件统计
     */
    public void appsflyerTrack(Activity context, String eventName) {
        // Returns without tracking when the activity is null or destroyed, which also covers calls
        // after destroy().
        FortuneApp fortuneApp = FortuneApp.getInstance();
        if (context == null || context.isDestroyed()) {
            return;
        }
        AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
        // With no event name, the top activity's class name decides the network. The first
        // matching prefix, in this fixed order, sets ad_source and tracks that network's event,
        // and a generic ad_impression follows; an unmatched name sets "NONE". A null top activity
        // name tracks nothing and leaves ad_source as it was.
        if (eventName == null) {
            String name = fortuneApp.getTopActivityName();
            if(name == null) return;
            LogUtil.d(TAG, "==topActivityName=="+name);
            if(name.startsWith(PREFIX_ADMOB)){
                appsFlyerLib.trackEvent(context, ADMOB_EVENT, null);
                setAd_source("admob");
            }else if(name.startsWith(PREFIX_APPLOVIN)){
                appsFlyerLib.trackEvent(context, APPLOVIN_EVENT, null);
                setAd_source("applovin");
            }else if(name.startsWith(PREFIX_ADCOLONY)){
                appsFlyerLib.trackEvent(context, ADCOLONY_EVENT, null);
                setAd_source("adcolony");
            }else if(name.startsWith(PREFIX_UNITY3D)){
                appsFlyerLib.trackEvent(context, UNITY_EVENT, null);
                setAd_source("unity");
            }else if(name.startsWith(PREFIX_VUNGLE)){
                appsFlyerLib.trackEvent(context, VUNGLE_EVENT, null);
                setAd_source("vungle");
            }else if (name.startsWith(PREFIX_IRONSOURCE)){
                appsFlyerLib.trackEvent(context, IRONSOURCE_EVENT, null);
                setAd_source("ironsource");
            }else if(name.startsWith(PREFIX_CHARTBOOST)){
                appsFlyerLib.trackEvent(context, CHARTBOOST_EVENT, null);
                setAd_source("chartboost");
            }else if(name.startsWith(NativeAdActivity.class.getName())){
                appsFlyerLib.trackEvent(context, ADMOB_NATIVE_EVENT, null);
                setAd_source("admob_native");
            }else if(name.startsWith(PREFIX_FACEBOOK)){
                appsFlyerLib.trackEvent(context, FACEBOOK_EVENT, null);
                setAd_source("facebook");
            }else{
                setAd_source("NONE");
            }
            appsFlyerLib.trackEvent(context, "ad_impression", null);
        } else {
            appsFlyerLib.trackEvent(context, eventName, null);
        }
    }

    /**
     * Reads the private mUnifiedNativeAd field declared by the ad's runtime class.
     * getDeclaredField throws when that class does not declare the field; the exception is caught
     * and null is returned, as for a null argument. A non-null result is what marks the ad as
     * AdMob in getNativeAdSource and getSourceNativeAdUnitId.
     */
    public static UnifiedNativeAd findUnifiedNativeAdFromBase(BaseNativeAd baseNativeAd) {
        if (baseNativeAd == null) {
            return null;
        }

        try {
            Class<?> superClass = baseNativeAd.getClass();
            LogUtil.d(TAG, superClass.getSimpleName());
            Field field = null;
            do {
                if (field != null || superClass == null) {
                    break;
                }
                field = superClass.getDeclaredField("mUnifiedNativeAd");
                superClass = superClass.getSuperclass();
            } while (true);

            if (field != null) {
                field.setAccessible(true);
                return (UnifiedNativeAd) field.get(baseNativeAd);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Same lookup for the private mNativeAd field, returning the Facebook native ad; a non-null
     * result marks the ad as Facebook.
     */
    public static com.facebook.ads.NativeAd findFacebookNativeAdFromBase(BaseNativeAd baseNativeAd) {
        if (baseNativeAd == null) {
            return null;
        }

        try {
            Class<?> superClass = baseNativeAd.getClass();
            LogUtil.d(TAG, superClass.getSimpleName());
            Field field = null;
            do {
                if (field != null || superClass == null) {
                    break;
                }
                field = superClass.getDeclaredField("mNativeAd");
                superClass = superClass.getSuperclass();
            } while (true);

            if (field != null) {
                field.setAccessible(true);
                return (com.facebook.ads.NativeAd) field.get(baseNativeAd);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }



    @Override
    public void onImpression(View view) {
        LogUtil.d(TAG, "native onImpression");
        if (loadedNativeAds.size() > 0) {

            NativeAd nativeAd = loadedNativeAds.get(0);
            String[] strings = getSourceNativeAdUnitId(activity,moPubNative,nativeAd);
            String eventName = "ad_native_impression_" + strings[1];
            appsflyerTrack(activity,eventName );
            Map<String, String> map = new HashMap<>();
            map.put("network_id", strings[0]);
            map.put("ad_source", strings[1]);
            map.put("type", String.valueOf(nativeType));
            AppActivity.dispatchEvent("ad_custom", Json.mapToJsonString(map));

            LogUtil.d(TAG, "sourceNativeAdUnitId",strings[0],strings[1]);

        }
    }


    @Override
    public void onClick(View view) {
        LogUtil.d(TAG, "native onClick");
        if (loadedNativeAds.size() <= 0){
            return;
        }

        NativeAd nativeAd = loadedNativeAds.get(0);
        String adSource = getNativeAdSource(nativeAd);
        String eventName;
        if (adSource!=null){
            eventName = "ad_native_click_" + adSource;
        }else {
            eventName = "ad_native_click";
        }
        appsflyerTrack(activity,eventName);

    }


    /**
     * AdMob is checked before Facebook. Returns null for a null ad or for an ad from any other
     * network.
     */
    private static String getNativeAdSource(NativeAd nativeAd){

        if (nativeAd==null){
            return null;
        }

        BaseNativeAd baseNativeAd = nativeAd.getBaseNativeAd();

        UnifiedNativeAd unifiedNativeAd = findUnifiedNativeAdFromBase(baseNativeAd);
        if (unifiedNativeAd != null){
            return "ADMOB";
        }

        com.facebook.ads.NativeAd facebookNativeAd = findFacebookNativeAdFromBase(baseNativeAd);
        if (facebookNativeAd != null){
            return "FACEBOOK";
        }

        return null;
    }



    /**
     * Looks up the unit's adapter in MoPub's private rewarded-ad map and calls its getAdNetworkId.
     * A missing adapter or any reflection error returns "unit_id_uncertainty".
     */
    private static String  getSourceRewardedVideoAdUnitId(String unitId) {
        try {
            Field singletonField = MoPubRewardedVideoManager.class.getDeclaredField("sInstance");
            singletonField.setAccessible(true);
            Object sInstance = singletonField.get(null);
            Field mRewardedAdDataField = MoPubRewardedVideoManager.class.getDeclaredField("mRewardedAdData");
            mRewardedAdDataField.setAccessible(true);
            Object mRewardedAdData = mRewardedAdDataField.get(sInstance);
            Field mAdUnitToCustomEventMapField = mRewardedAdData.getClass().getDeclaredField("mAdUnitToCustomEventMap");
            mAdUnitToCustomEventMapField.setAccessible(true);
            Map<String, Object> mAdUnitToCustomEventMap = (Map)mAdUnitToCustomEventMapField.get(mRewardedAdData);
            Object adapter = mAdUnitToCustomEventMap.get(unitId);
            if (adapter != null) {
                Method method = CustomEventRewardedAd.class.getDeclaredMethod("getAdNetworkId");
                method.setAccessible(true);
                return (String) method.invoke(adapter);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "unit_id_uncertainty";
    }

    /**
     * Follows MoPubInterstitial's private adapter to the network custom event, then reads that
     * network's zone, location or placement id through its private field or getter. A network
     * outside these branches, a null adapter or inner ad, or any reflection error returns
     * "unit_id_uncertainty".
     */
    private static String getSourceInterstitialAdUnitId(MoPubInterstitial moPubInterstitial) {
        if (moPubInterstitial != null) {
            try {
                Field adapterField = MoPubInterstitial.class.getDeclaredField("mCustomEventInterstitialAdapter");
                adapterField.setAccessible(true);
                Object adapter = adapterField.get(moPubInterstitial);
                if (adapter != null) {
                    Field ecField = CustomEventInterstitialAdapter.class.getDeclaredField("mCustomEventInterstitial");
                    ecField.setAccessible(true);
                    Object customEventInterstitial = ecField.get(adapter);
                    if (customEventInterstitial instanceof AdColonyInterstitial) {
                        Field field = AdColonyInterstitial.class.getDeclaredField("mAdColonyInterstitial");
                        field.setAccessible(true);
                        Object mAdColonyInterstitial = field.get(customEventInterstitial);
                        if (mAdColonyInterstitial != null) {
                            Method method = com.adcolony.sdk.AdColonyInterstitial.class.getDeclaredMethod("getZoneID");
                            method.setAccessible(true);
                            return (String) method.invoke(mAdColonyInterstitial);
                        }
                    } else if (customEventInterstitial instanceof AppLovinInterstitial) {
                        Field field = AppLovinInterstitial.class.getDeclaredField("zoneId");
                        field.setAccessible(true);
                        return (String) field.get(customEventInterstitial);
                    } else if (customEventInterstitial.getClass().getSimpleName().contains("ChartboostInterstitial")) {
                        Class<?> chartboostInterstitial = Class.forName("com.mopub.mobileads.ChartboostInterstitial");
                        Field field = chartboostInterstitial.getDeclaredField("mLocation");
                        field.setAccessible(true);
                        return (String) field.get(customEventInterstitial);
                    } else if (customEventInterstitial instanceof FacebookInterstitial) {
                        Field field = FacebookInterstitial.class.getDeclaredField("mFacebookInterstitial");
                        field.setAccessible(true);
                        Object mFacebookInterstitial = field.get(customEventInterstitial);
                        if (mFacebookInterstitial != null) {
                            Method method = InterstitialAd.class.getDeclaredMethod("getPlacementId");
                            method.setAccessible(true);
                            return (String) method.invoke(mFacebookInterstitial);
                        }
                    } else if (customEventInterstitial instanceof GooglePlayServicesInterstitial) {
                        Field field = GooglePlayServicesInterstitial.class.getDeclaredField("mGoogleInterstitialAd");
                        field.setAccessible(true);
                        Object mGoogleInterstitialAd = field.get(customEventInterstitial);
                        if (mGoogleInterstitialAd != null) {
                            Method method = com.google.android.gms.ads.InterstitialAd.class.getDeclaredMethod("getAdUnitId");
                            method.setAccessible(true);
                            return (String) method.invoke(mGoogleInterstitialAd);
                        }
                    } else if (customEventInterstitial instanceof IronSourceInterstitial) {
                        Field field = IronSourceInterstitial.class.getDeclaredField("mInstanceId");
                        field.setAccessible(true);
                        return (String) field.get(customEventInterstitial);
                    } else if (customEventInterstitial instanceof UnityInterstitial) {
                        Field field = UnityInterstitial.class.getDeclaredField("mPlacementId");
                        field.setAccessible(true);
                        return (String) field.get(customEventInterstitial);
                    } else if (customEventInterstitial instanceof VungleInterstitial) {
                        Field field = VungleInterstitial.class.getDeclaredField("mPlacementId");
                        field.setAccessible(true);
                        return (String) field.get(customEventInterstitial);
                    }
                }
            } catch (Exception e) {
                // Stack traces print only in debug builds, unlike the other lookups here.
                if(LogUtil.isDebug())e.printStackTrace();
            }
        }
        return "unit_id_uncertainty";
    }

    /**
     * Returns {placement id, network name} for the banner's current network by the same
     * private-adapter route. An unknown network or a failure leaves the defaults
     * "unit_id_uncertainty" and "NULL", and a known network whose id cannot be read still returns
     * its name.
     */
    private static String[] getSourceBannerAdUnitId(MoPubView moPubView) {
        String[] sources = new String[2];
        if (moPubView != null) {
            try {
                Field adapterField = MoPubView.class.getDeclaredField("mCustomEventBannerAdapter");
                adapterField.setAccessible(true);
                Object adapter = adapterField.get(moPubView);
                if (adapter != null) {
                    Field field = CustomEventBannerAdapter.class.getDeclaredField("mCustomEventBanner");
                    field.setAccessible(true);
                    Object customEventBanner = field.get(adapter);
                    if (customEventBanner instanceof GooglePlayServicesBanner) {
                        sources[1] = "admob";
                        field = GooglePlayServicesBanner.class.getDeclaredField("mGoogleAdView");
                        field.setAccessible(true);
                        Object mGoogleAdView = field.get(customEventBanner);
                        if (mGoogleAdView != null) {
                            // getAdUnitId is looked up on AdView's superclass, because
                            // getDeclaredMethod finds only methods declared by that exact class.
                            Method method = AdView.class.getSuperclass().getDeclaredMethod("getAdUnitId");
                            method.setAccessible(true);
                            sources[0] = (String) method.invoke(mGoogleAdView);
                        }
                    } else if (customEventBanner instanceof FacebookBanner) {
                        sources[1] = "facebook";
                        field = FacebookBanner.class.getDeclaredField("mFacebookBanner");
                        field.setAccessible(true);
                        Object mFacebookBanner = field.get(customEventBanner);
                        if (mFacebookBanner != null) {
                            Method method = com.facebook.ads.AdView.class.getDeclaredMethod("getPlacementId");
                            method.setAccessible(true);
                            sources[0] = (String) method.invoke(mFacebookBanner);
                        }
                    } else if (customEventBanner instanceof AppLovinBanner) {
                        sources[1] = "applovin";
                        Field field2 = AppLovinBanner.class.getDeclaredField("mAppLovinAdapterConfiguration");
                        field2.setAccessible(true);
                        Object mAppLovinAdapterConfiguration = field2.get(customEventBanner);
                        // AppLovin's zone is read from the adapter configuration's cached
                        // initialization parameters under "zone_id".
                        Method method2 = BaseAdapterConfiguration.class.getDeclaredMethod("getCachedInitializationParameters", Context.class);
                        Map<String, String> appLovinConfig = (Map<String, String>)method2.invoke(mAppLovinAdapterConfiguration, moPubView.getContext());
                        sources[0] = appLovinConfig.get("zone_id");
                    } else if (customEventBanner instanceof UnityBanner) {
                        sources[1] = "unity";
                        field = UnityBanner.class.getDeclaredField("placementId");
                        field.setAccessible(true);
                        sources[0] = (String) field.get(customEventBanner);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(sources[0])) {
            sources[0] = "unit_id_uncertainty";
        }
        if (TextUtils.isEmpty(sources[1])) {
            sources[1] = "NULL";
        }
        return sources;
    }

    /**
     * Returns {unit id, network name} for a MoPub native ad. The AdMob unit comes from the native
     * adapter's cached initialization parameters under "adunit", and the Facebook placement id
     * comes straight from the ad. The Facebook check runs second, so it would overwrite AdMob
     * values if both lookups succeeded. Empty results fall back to "unit_id_uncertainty" and
     * "NULL".
     */
    private static String[] getSourceNativeAdUnitId(Context context,MoPubNative moPubNative,NativeAd nativeAd) {
        String[] adSource = new String[2];
        if(nativeAd != null){
            BaseNativeAd baseNativeAd = nativeAd.getBaseNativeAd();

            UnifiedNativeAd unifiedNativeAd = findUnifiedNativeAdFromBase(baseNativeAd);
            if (unifiedNativeAd != null){
                adSource[1] = "admob";
                if(moPubNative !=null){
                    try {
                        Field mNativeAdapterField = MoPubNative.class.getDeclaredField("mNativeAdapter");
                        mNativeAdapterField.setAccessible(true);
                        Object mNativeAdapter = mNativeAdapterField.get(moPubNative);
                        if (mNativeAdapter != null) {
                            Field customEventNativeField = Class.forName("com.mopub.nativeads.CustomEventNativeAdapter").getDeclaredField("customEventNative");
                            customEventNativeField.setAccessible(true);
                            Object mGooglePlayServicesNative = customEventNativeField.get(mNativeAdapter);
                            if(mGooglePlayServicesNative != null){
                                Field mGooglePlayServicesAdapterConfigurationField = GooglePlayServicesNative.class.getDeclaredField("mGooglePlayServicesAdapterConfiguration");
                                mGooglePlayServicesAdapterConfigurationField.setAccessible(true);
                                Object mGooglePlayServicesAdapterConfiguration = mGooglePlayServicesAdapterConfigurationField.get(mGooglePlayServicesNative);
                                Map<String, String> admobConfig = (Map<String, String>)BaseAdapterConfiguration.class.getDeclaredMethod("getCachedInitializationParameters", Context.class).invoke(mGooglePlayServicesAdapterConfiguration,context);
                                adSource[0] = admobConfig.get("adunit");
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }


            com.facebook.ads.NativeAd facebookNativeAd = findFacebookNativeAdFromBase(baseNativeAd);
            if (facebookNativeAd != null){
                adSource[1] = "facebook";
                adSource[0] = facebookNativeAd.getPlacementId();
            }
        }

        if (TextUtils.isEmpty(adSource[0])) {
            adSource[0] = "unit_id_uncertainty";
        }
        if (TextUtils.isEmpty(adSource[1])) {
            adSource[1] = "NULL";
        }
        return adSource;
    }
}
