/*
 * Tests how MoPubAdvertising handles ad unit ids, rewarded videos, interstitials, the banner and
 * native ads, plus how AdapterTools passes on MoPub's consent answer. MoPub's static entry points
 * and the MoPubInterstitial and MoPubNative constructors are swapped for Mockito mocks inside
 * try-with-resources, so each swap ends with its block. Each test sets up through ads, which sends
 * the id string as command 2. It then calls listener methods and checks SDK calls,
 * LuaHelper.isAdLoaded flags, and the ad_closed and ad_custom events.
 */
package vip.luckfun.fortune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoManager.RequestParameters;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.CustomEventNative;
import com.mopub.nativeads.MoPubAdRenderer;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeAd;

import org.json.JSONObject;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatchers;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vip.luckfun.fortune.activity.NativeAdActivity;
import vip.luckfun.fortune.advertising.MoPubAdvertising;
import vip.luckfun.fortune.advertising.mopub.mintegral.AdapterTools;

/**
 * MoPub's ad server is out of reach: the test plays the SDK's part through the listener callbacks
 * that MoPubAdvertising implements, and answers where the code asks MoPub for an ad.
 */
public class AdsTest extends AppTestBase {
    /**
     * Fields are split on "##" and rewarded ids on "@@@". The tests show r1 and r2 loaded as
     * rewarded units with customer id user, r0 never loaded, and banner, inter and native used as
     * the banner, interstitial and native units.
     */
    static final String IDS_A = "r0@@@r1@@@r2##user##A##A##banner##inter##native";
    /**
     * IDS_B has an empty interstitial field. With it, command 1 shows the native ad on its own
     * screen instead of a MoPubInterstitial.
     */
    static final String IDS_B = "r0@@@r1##user##B##B##banner####native";
    protected MoPubAdvertising ads;

    /**
     * Mocks opened before this call see the SDK calls and constructions that command 2 triggers.
     */
    protected MoPubAdvertising ads(String ids) {
        launch();
        ads = (MoPubAdvertising) activity.getAdvertising();
        LuaHelper.luaCommand(2, ids);
        idle();
        return ads;
    }

    /** A MoPub native ad around the served AdMob adapter's ad. */
    static NativeAd admobNativeAd(Context context) throws Exception {
        UnifiedNativeAd unified = mock(UnifiedNativeAd.class);
        when(unified.getHeadline()).thenReturn("Game");
        when(unified.getBody()).thenReturn("Fun for all");
        when(unified.getCallToAction()).thenReturn("Install");
        when(unified.getStarRating()).thenReturn(4.5);
        // The adapter's nested ad class is found by name, and its mUnifiedNativeAd field is set by
        // reflection. The MoPub NativeAd then wraps an adapter ad that holds the mocked headline,
        // body, action and 4.5 rating.
        Class<?> adapterAd = Class.forName("com.mopub.nativeads.GooglePlayServicesNative$GooglePlayServicesNativeAd");
        Constructor<?> constructor = adapterAd.getConstructor(CustomEventNative.CustomEventNativeListener.class);
        constructor.setAccessible(true);
        BaseNativeAd base = (BaseNativeAd) constructor.newInstance(mock(CustomEventNative.CustomEventNativeListener.class));
        Field field = adapterAd.getDeclaredField("mUnifiedNativeAd");
        field.setAccessible(true);
        field.set(base, unified);
        return new NativeAd(context, Collections.emptyList(), "", "native", base, mock(MoPubAdRenderer.class));
    }

    @Test
    public void idsAndTheSdkInitSetUpEveryAdWhicheverComesLast() {
        List<String> interstitialUnits = new ArrayList<>();
        try (MockedStatic<MoPub> sdk = mockStatic(MoPub.class);
             MockedStatic<MoPubRewardedVideos> rewarded = mockStatic(MoPubRewardedVideos.class);
             MockedConstruction<MoPubInterstitial> interstitials = mockConstruction(MoPubInterstitial.class,
                     (mock, context) -> interstitialUnits.add((String) context.arguments().get(1)));
             MockedConstruction<MoPubNative> natives = mockConstruction(MoPubNative.class)) {
            // An id string without separators and one that stops after the banner field are sent
            // first. No interstitial is built, even after the full IDS_A, until the SDK reports
            // initialization.
            ads("no separators");
            LuaHelper.luaCommand(2, "r0@@@r1##user##A##A##banner");
            LuaHelper.luaCommand(2, IDS_A);
            idle();
            assertTrue(interstitials.constructed().isEmpty());

            // Once initialization finishes, the stored IDS_A takes effect. r1 loads with customer
            // id user, r2 loads, r0 does not, one interstitial for unit inter is built and loaded,
            // the banner uses unit banner with autorefresh on, and the native loader makes a
            // request.
            ads.onInitializationFinished();
            rewarded.verify(() -> MoPubRewardedVideos.loadRewardedVideo(eq("r1"), ArgumentMatchers.<RequestParameters>argThat(p -> "user".equals(p.mCustomerId))));
            rewarded.verify(() -> MoPubRewardedVideos.loadRewardedVideo(eq("r2"), any(RequestParameters.class)));
            rewarded.verify(() -> MoPubRewardedVideos.loadRewardedVideo(eq("r0"), any(RequestParameters.class)), never());
            assertEquals(Collections.singletonList("inter"), interstitialUnits);
            verify(interstitials.constructed().get(0)).load();
            MoPubView banner = banner();
            assertEquals("banner", banner.getAdUnitId());
            assertTrue(banner.getAutorefreshEnabled());
            verify(natives.constructed().get(0)).makeRequest(any(com.mopub.nativeads.RequestParameters.class));

            // With "null" as the interstitial field, the second interstitial takes its unit id
            // from the mopub_interstitial_ad_unit_id string resource. This happens without idle,
            // because initialization has already happened.
            LuaHelper.luaCommand(2, "r0@@@r1##user##A##A##banner##null##native");
            assertEquals(app.getString(R.string.mopub_interstitial_ad_unit_id), interstitialUnits.get(1));
        }
    }

    @Test
    public void rewardedVideoShowsARotatingUnitAndReportsItsClose() {
        try (MockedStatic<MoPubRewardedVideos> rewarded = mockStatic(MoPubRewardedVideos.class)) {
            ads(IDS_A);
            // hasRewardedVideo returns true for any id, so whichever unit is picked can be shown.
            rewarded.when(() -> MoPubRewardedVideos.hasRewardedVideo(anyString())).thenReturn(true);
            assertFalse(LuaHelper.isAdLoaded(0));
            ads.onRewardedVideoLoadSuccess("r1");
            assertTrue(LuaHelper.isAdLoaded(0));

            // Two show commands must use two different unit ids.
            LuaHelper.luaCommand(0, "");
            LuaHelper.luaCommand(0, "");
            idle();
            ArgumentCaptor<String> shown = ArgumentCaptor.forClass(String.class);
            rewarded.verify(() -> MoPubRewardedVideos.showRewardedVideo(shown.capture(), anyString()), times(2));
            assertNotEquals(shown.getAllValues().get(0), shown.getAllValues().get(1));

            // isAdLoaded(2) stays false when the video starts and turns true only once the
            // completion callback has run.
            ads.onRewardedVideoStarted("r1");
            assertFalse(LuaHelper.isAdLoaded(2));
            ads.onRewardedVideoCompleted(Collections.singleton("r1"), MoPubReward.success("coins", 1));
            assertTrue(LuaHelper.isAdLoaded(2));
            int closes = events("ad_closed").size();
            ads.onRewardedVideoClosed("r1");
            assertEquals(closes, events("ad_closed").size()); // handed to the game thread
            idle();
            // The close event must read rewarded_video, a field of letters only, a number, true,
            // false and unit_id_uncertainty, joined by ##.
            assertTrue(events("ad_closed").stream().anyMatch(
                    e -> e.matches("rewarded_video##[A-Za-z]*##\\d+##true##false##unit_id_uncertainty")));
            // The close must lead to a second load of r1.
            rewarded.verify(() -> MoPubRewardedVideos.loadRewardedVideo(eq("r1"), any(RequestParameters.class)), times(2));

            // After a load failure for r2, a second load of r2 must follow within one second of
            // looper time.
            ads.onRewardedVideoLoadFailure("r2", MoPubErrorCode.NETWORK_TIMEOUT);
            idleFor(1000);
            rewarded.verify(() -> MoPubRewardedVideos.loadRewardedVideo(eq("r2"), any(RequestParameters.class)), times(2));
        }
    }

    @Test
    public void interstitialAShowsAndReportsItsCloseAndFailure() {
        // Every constructed interstitial reports isReady as true, so command 1 reaches show.
        try (MockedConstruction<MoPubInterstitial> interstitials = mockConstruction(MoPubInterstitial.class,
                (mock, context) -> when(mock.isReady()).thenReturn(true))) {
            ads(IDS_A);
            MoPubInterstitial interstitial = interstitials.constructed().get(0);
            assertFalse(LuaHelper.isAdLoaded(1));
            ads.onInterstitialLoaded(interstitial);
            assertTrue(LuaHelper.isAdLoaded(1));
            LuaHelper.luaCommand(1, "");
            idle();
            verify(interstitial).show();

            // The ad is shown and then dismissed 500 ms later. The close event carries NONE, false
            // and unit_id_uncertainty, and a second load follows the dismissal.
            ads.onInterstitialShown(interstitial);
            idleFor(500);
            ads.onInterstitialDismissed(interstitial);
            idle();
            assertEquals("interstitial##NONE##false##unit_id_uncertainty", events("ad_closed").get(0));
            verify(interstitial, times(2)).load();

            // A NO_FILL failure sends the short interstitial## close event at once. The third load
            // comes only after 8 seconds of looper time.
            ads.onInterstitialFailed(interstitial, MoPubErrorCode.NO_FILL);
            idle();
            assertEquals("interstitial##", events("ad_closed").get(1));
            idleFor(8000);
            verify(interstitial, times(3)).load();
        }
    }

    @Test
    public void interstitialBShowsTheNativeAdOnItsOwnScreen() throws Exception {
        ads(IDS_B);
        ads.onNativeLoad(admobNativeAd(activity));
        assertTrue(LuaHelper.isAdLoaded(1));
        LuaHelper.luaCommand(1, "");
        idle();
        // The native interstitial must be started for a result with request code 811. A real
        // NativeAdActivity is built from that intent to check that it shows the ad's headline and
        // action.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(811, started.requestCode);
        NativeAdActivity screen = Robolectric.buildActivity(NativeAdActivity.class, started.intent).setup().get();
        assertFalse(screen.isFinishing());
        assertEquals("Game", ((TextView) screen.findViewById(R.id.tv_headline)).getText().toString());
        assertEquals("Install", ((TextView) screen.findViewById(R.id.tv_action)).getText().toString());

        idleFor(500);
        // Delivering RESULT_OK to the game activity must produce the interstitial##admob_native
        // close event.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("interstitial##admob_native", events("ad_closed").get(0));
    }

    @Test
    public void bannerIsPlacedShownAndHidden() throws Exception {
        ads(IDS_A);
        MoPubView banner = banner();
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        // The expected height is 200 scaled by screen height / 1280, but never less than 50 dp. On
        // a 1920 px tall screen at density 3 that gives max(300, 150) = 300 px.
        LuaHelper.luaCommand(3, "0#200#720#0#720#1280");
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        int expectedHeight = Math.max((int) (200 * (height / 1280f)), vip.luckfun.fortune.utils.UiUtil.dp2px(activity, 50));
        assertEquals(width, params.width);
        assertEquals(expectedHeight, params.height);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);

        // A child is added and two global layouts are dispatched. Exactly one ad_custom event,
        // with type 200 and source NULL, must follow.
        banner.addView(new View(activity));
        banner.getViewTreeObserver().dispatchOnGlobalLayout();
        banner.getViewTreeObserver().dispatchOnGlobalLayout();
        idle();
        assertEquals(1, events("ad_custom").size());
        JSONObject custom = new JSONObject(events("ad_custom").get(0));
        assertEquals("200", custom.optString("type"));
        assertEquals("NULL", custom.optString("ad_source"));

        // After command 4 hides the banner, a later onBannerLoaded must keep it invisible while
        // still setting isAdLoaded(3).
        LuaHelper.luaCommand(4, "");
        idle();
        assertEquals(View.INVISIBLE, banner.getVisibility());
        ads.onBannerLoaded(banner);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertTrue(LuaHelper.isAdLoaded(3));
    }

    @Test
    public void adapterToolsPassesOnMoPubsConsent() {
        try (MockedStatic<MoPub> sdk = mockStatic(MoPub.class)) {
            // Each call must return MoPub's current answer, checked for both true and false.
            sdk.when(MoPub::canCollectPersonalInformation).thenReturn(true);
            assertTrue(AdapterTools.canCollectPersonalInformation());
            sdk.when(MoPub::canCollectPersonalInformation).thenReturn(false);
            assertFalse(AdapterTools.canCollectPersonalInformation());
        }
    }

    /**
     * The banner is expected as the second child of the GL surface's parent frame.
     */
    private MoPubView banner() {
        return (MoPubView) ((FrameLayout) activity.getGLSurfaceView().getParent()).getChildAt(1);
    }
}
