/*
 * Robolectric tests for the ad-bearing views and timer dialogs the game opens through
 * LuaHelper.luaCommand. Each test launches the activity, sends numbered commands with string
 * parameters, and runs the main looper with idle or idleFor. It then checks the views added to the
 * GL surface's parent frame, or the newest dialog that ShadowDialog returns. launchWithNativeAd
 * supplies the ad ids and feeds MoPubAdvertising an AdMob native ad through onNativeLoad, so later
 * commands have an ad to show.
 */
package vip.luckfun.fortune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import android.app.Dialog;
import android.content.Context;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.CustomEventNative;
import com.mopub.nativeads.MoPubAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.RequestParameters;

import org.json.JSONObject;
import org.junit.Test;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.util.Collections;

import vip.luckfun.fortune.advertising.MoPubAdvertising;
import vip.luckfun.fortune.spans.SizedImageSpan;
import vip.luckfun.fortune.widget.TimerView;

public class AdDialogsTest extends AppTestBase {
    private MoPubAdvertising ads;

    private void launchWithNativeAd() throws Exception {
        launch();
        ads = (MoPubAdvertising) activity.getAdvertising();
        // isAdLoaded(4) is asserted false before onNativeLoad and true after it, so the flag comes
        // from the native ad and not from the id setup.
        LuaHelper.luaCommand(2, AdsTest.IDS_A);
        idle();
        assertFalse(LuaHelper.isAdLoaded(4));
        ads.onNativeLoad(AdsTest.admobNativeAd(activity));
        assertTrue(LuaHelper.isAdLoaded(4));
    }

    @Test
    public void nativeBannerShowsTheLoadedAdAndTracksIt() throws Exception {
        // MoPubNative is mocked for construction, so no real request leaves the test, and its
        // first instance can be checked for makeRequest calls.
        try (MockedConstruction<MoPubNative> natives = mockConstruction(MoPubNative.class)) {
            launchWithNativeAd();
            LuaHelper.luaCommand(9, "");
            idle();
            ViewGroup frame = (ViewGroup) activity.getGLSurfaceView().getParent();
            // The banner is expected as the frame's last child, placed above the GL surface.
            View banner = frame.getChildAt(frame.getChildCount() - 1);
            assertTrue(banner instanceof UnifiedNativeAdView);
            CharSequence headline = ((TextView) banner.findViewById(R.id.tv_headline)).getText();
            // The headline must read as headline, rating and trailing characters, and hold exactly
            // one SizedImageSpan.
            assertEquals("Game - 4.5##", headline.toString());
            assertEquals(1, ((Spanned) headline).getSpans(0, headline.length(), SizedImageSpan.class).length);
            assertEquals("Fun for all", ((TextView) banner.findViewById(R.id.tv_body)).getText().toString());
            assertEquals("Install", ((TextView) banner.findViewById(R.id.tv_action)).getText().toString());

            // onImpression and onClick are called directly in place of the SDK. The impression
            // must produce an ad_custom event with type 100 and source admob.
            ads.onImpression(banner);
            idle();
            JSONObject impression = new JSONObject(events("ad_custom").get(0));
            assertEquals("100", impression.getString("type"));
            assertEquals("admob", impression.getString("ad_source"));
            AppsFlyerLib appsFlyer = mock(AppsFlyerLib.class);
            // AppsFlyerLib.getInstance returns the mock only while onClick runs, so the click's
            // tracking call lands on it and can be verified after the static mock closes.
            try (MockedStatic<AppsFlyerLib> appsFlyerStatic = mockStatic(AppsFlyerLib.class)) {
                appsFlyerStatic.when(AppsFlyerLib::getInstance).thenReturn(appsFlyer);
                ads.onClick(banner);
            }
            verify(appsFlyer).trackEvent(activity, "ad_native_click_ADMOB", null);

            // Command 10 must detach the banner from its parent. By then the first constructed
            // MoPubNative must have had exactly two requests.
            LuaHelper.luaCommand(10, "");
            idle();
            assertNull(banner.getParent());
            verify(natives.constructed().get(0), times(2)).makeRequest(any(RequestParameters.class));
        }
    }

    @Test
    public void aFacebookNativeAdShowsInItsOwnLayout() throws Exception {
        launch();
        ads = (MoPubAdvertising) activity.getAdvertising();
        // The Facebook adapter's nested ad class is found by name, and setAccessible lets its
        // constructor be called even if it is not public. It wraps a real Facebook NativeAd with
        // placement id fb-1.
        Class<?> adapterAd = Class.forName("com.mopub.nativeads.FacebookNative$FacebookNativeAd");
        Constructor<?> constructor = adapterAd.getDeclaredConstructor(Context.class, NativeAdBase.class,
                CustomEventNative.CustomEventNativeListener.class, String.class);
        constructor.setAccessible(true);
        BaseNativeAd base = (BaseNativeAd) constructor.newInstance(activity, new com.facebook.ads.NativeAd(activity, "fb-1"),
                mock(CustomEventNative.CustomEventNativeListener.class), null);
        ads.onNativeLoad(new NativeAd(activity, Collections.emptyList(), "", "native", base, mock(MoPubAdRenderer.class)));

        LuaHelper.luaCommand(9, "");
        idle();
        ViewGroup frame = (ViewGroup) activity.getGLSurfaceView().getParent();
        // A Facebook ad must sit in a NativeAdLayout rather than the AdMob view. The dialog opened
        // by command 6 is then searched for the same layout type.
        assertTrue(frame.getChildAt(frame.getChildCount() - 1) instanceof NativeAdLayout);
        LuaHelper.luaCommand(6, "0");
        idle();
        // find throws an AssertionError when no child matches, so this call is itself the
        // assertion.
        find((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.parent), NativeAdLayout.class);
    }

    @Test
    public void timerDialogCountsDownSyncsWrapsAndCloses() {
        // Command 7 with "30" opens a dialog whose timer starts at 00:00:30.
        Dialog dialog = launchAndShow(7, "30");
        TimerView timer = find((ViewGroup) dialog.findViewById(R.id.parent), TimerView.class);
        assertEquals("00:00:30", timer.getText().toString());
        idleFor(1000);
        assertEquals("00:00:29", timer.getText().toString());
        // After the timer is removed and re-added, one more second of looper time moves it from 29
        // to 27, and the test pins that result.
        ViewGroup parent = (ViewGroup) timer.getParent();
        parent.removeView(timer);
        parent.addView(timer);
        idleFor(1000);
        assertEquals("00:00:27", timer.getText().toString());

        int syncs = events("sync_release_time").size();
        // Regaining window focus must send exactly one sync_release_time event within 500 ms.
        dialog.onWindowFocusChanged(true);
        idleFor(500);
        assertEquals(syncs + 1, events("sync_release_time").size());
        // Command 8 resets the remaining time. 100 shows as 00:01:40, and -1 shows as 23:59:59.
        LuaHelper.luaCommand(8, "100");
        idleFor(1000);
        assertEquals("00:01:40", timer.getText().toString());
        LuaHelper.luaCommand(8, "-1");
        idleFor(1000);
        assertEquals("23:59:59", timer.getText().toString());
        // syncs + 3 counts the focus sync plus two more sent during the following 62 seconds of
        // looper time.
        idleFor(60_000);
        assertEquals(syncs + 3, events("sync_release_time").size());

        // format(4, "") is "true" while the dialog is open. A second command 7 must not open a new
        // dialog, and closing it turns the result to "false".
        assertEquals("true", LuaHelper.format(4, ""));
        LuaHelper.luaCommand(7, "5");
        idle();
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        dialog.findViewById(R.id.img_close).performClick();
        idle();
        assertEquals("false", LuaHelper.format(4, ""));
    }

    @Test
    public void dailySpinStopsAtZero() {
        Dialog dialog = launchAndShow(11, "1");
        TimerView timer = find((ViewGroup) dialog.findViewById(R.id.parent), TimerView.class);
        // With 1 second set, two seconds of looper time leave this timer at 00:00:00, where the
        // release timer wrapped instead.
        idleFor(2000);
        assertEquals("00:00:00", timer.getText().toString());
        // Focus must send sync_daily_spin_time, and command 12 with 3600 must then show 01:00:00.
        dialog.onWindowFocusChanged(true);
        idleFor(500);
        assertFalse(events("sync_daily_spin_time").isEmpty());
        LuaHelper.luaCommand(12, "3600");
        idleFor(1000);
        assertEquals("01:00:00", timer.getText().toString());
    }

    @Test
    public void scratchAndVideoDialogsCarryTheNativeAd() throws Exception {
        launchWithNativeAd();
        // Command 6 builds the scratch dialog title from its parameter. "12" gives 28 scratchers,
        // and a value that is not a number gives 40.
        LuaHelper.luaCommand(6, "12");
        idle();
        Dialog scratch = ShadowDialog.getLatestDialog();
        CharSequence title = ((TextView) scratch.findViewById(R.id.tv_title)).getText();
        assertEquals("lock Play 28 scratchers to unlock", title.toString());
        // The image span found in the first four characters must start at index 0, where the word
        // lock stands.
        assertEquals(0, ((Spanned) title).getSpanStart(((Spanned) title).getSpans(0, 4, SizedImageSpan.class)[0]));
        UnifiedNativeAdView ad = find((ViewGroup) scratch.findViewById(R.id.parent), UnifiedNativeAdView.class);
        assertEquals("Game", ((TextView) ad.findViewById(R.id.tv_headline)).getText().toString());

        // Command 5 opens a second dialog that must carry the same native ad headline.
        LuaHelper.luaCommand(5, "");
        idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("Game", ((TextView) find((ViewGroup) loading.findViewById(R.id.parent), UnifiedNativeAdView.class)
                .findViewById(R.id.tv_headline)).getText().toString());
        // Dismissing both dialogs must bring format(4, "") back to "false".
        scratch.dismiss();
        loading.dismiss();
        idle();
        assertEquals("false", LuaHelper.format(4, ""));

        LuaHelper.luaCommand(6, "not a number");
        idle();
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString()
                .contains("Play 40 scratchers"));
    }

    /**
     * Launches the activity, sends one command, runs the tasks it queued, and returns the newest
     * dialog.
     */
    private Dialog launchAndShow(int command, String param) {
        launch();
        LuaHelper.luaCommand(command, param);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Searches only direct children; a match nested deeper is not found and causes the
     * AssertionError.
     */
    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
