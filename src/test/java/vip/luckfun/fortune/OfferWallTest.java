/*
 * Checks the Fyber and Tapjoy offer walls in AppActivity, with each SDK's static entries mocked
 * inside the test. Fyber's requester is asked once, and the wall intent it offers is kept and
 * shown again until the wall returns a result. A no-ad answer or a request error clears the
 * requesting flag, and the error also drops the kept intent. Tapjoy connects with the app key and
 * user id, requests the "offerwall" placement and reports its readiness to Lua as tapjoy_state. It
 * requests the placement again after a failure or a dismissal, and retries a failed connect until
 * the activity is destroyed.
 */
package vip.luckfun.fortune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestError;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * The offer-wall servers are out of reach: where they would answer, the test calls the callbacks
 * that AppActivity implements.
 */
public class OfferWallTest extends AppTestBase {

    @Test
    public void fyberStartsForTheUserWithTheAppsKeys() {
        launch();
        // RETURNS_SELF makes withSecurityToken and withUserId return this same mock, so the
        // chained start() is recorded on it as well.
        Fyber fyber = mock(Fyber.class, RETURNS_SELF);
        try (MockedStatic<Fyber> fyberStatic = mockStatic(Fyber.class)) {
            // Stubbed only for the exact app id and activity; any other arguments get Mockito's
            // default null.
            fyberStatic.when(() -> Fyber.with(AppConst.FYBER_APP_ID, activity)).thenReturn(fyber);
            LuaHelper.setFyberUserId("player-9");
        }
        // The user id is also kept on FortuneApp.
        assertEquals("player-9", FortuneApp.userId);
        verify(fyber).withSecurityToken(app.getString(R.string.fyber_security_token));
        verify(fyber).withUserId("player-9");
        verify(fyber).start();
    }

    @Test
    public void fyberAsksOnceAndKeepsTheWallUntilItReturns() {
        launch();
        OfferWallRequester requester = mock(OfferWallRequester.class);
        Intent wall = new Intent("offer_wall");
        try (MockedStatic<OfferWallRequester> requesters = mockStatic(OfferWallRequester.class)) {
            requesters.when(() -> OfferWallRequester.create(activity)).thenReturn(requester);
            LuaHelper.startFyber("");
            // Two starts before any answer give one request: the second is ignored while the first
            // is pending.
            LuaHelper.startFyber("");
            idle();
            verify(requester, times(1)).request(activity);

            // Handing over the wall intent starts it at once with request code 911.
            activity.onAdAvailable(wall);
            assertEquals(911, shadowOf(activity).getNextStartedActivityForResult().requestCode);
            // Another start reuses the kept intent instead of asking again, so the request count
            // stays at one.
            LuaHelper.startFyber("");
            idle();
            ShadowActivity.IntentForResult again = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(wall, again.intent);
            verify(requester, times(1)).request(activity);

            // A result from the wall drops the kept intent, so the next start asks again and the
            // count reaches two.
            shadowOf(activity).receiveResult(again.intent, Activity.RESULT_OK, null);
            assertFalse(activity.isFyberIntentAvailable());
            LuaHelper.startFyber("");
            idle();
            verify(requester, times(2)).request(activity);

            // No ad clears the requesting flag; an error that follows an available wall also drops
            // the kept intent.
            activity.onAdNotAvailable(AdFormat.OFFER_WALL);
            assertFalse(activity.isFyberRequesting());
            activity.onAdAvailable(wall);
            activity.onRequestError(RequestError.CONNECTION_ERROR);
            assertFalse(activity.isFyberRequesting());
            assertFalse(activity.isFyberIntentAvailable());
        }
    }

    @Test
    public void tapjoyPlacementFollowsTheUserAndItsContent() {
        FortuneApp.userId = "player-9";
        ArgumentCaptor<TJPlacementListener> placements = ArgumentCaptor.forClass(TJPlacementListener.class);
        // CALLS_REAL_METHODS runs Tapjoy's own code for every call while still recording the calls
        // for verify.
        try (MockedStatic<Tapjoy> tapjoy = mockStatic(Tapjoy.class, CALLS_REAL_METHODS)) {
            launch();
            tapjoy.verify(() -> Tapjoy.connect(any(), eq(app.getString(R.string.tapjoy_sdk_key)), any(), any()));
            tapjoy.verify(() -> Tapjoy.setUserID("player-9"));
            tapjoy.verify(() -> Tapjoy.getPlacement(eq("offerwall"), placements.capture()));
            assertEquals(Arrays.asList("false"), events("tapjoy_state"));
            assertFalse(LuaHelper.isAdLoaded(5));

            idleFor(8000); // the offline request failed: it is asked again after 8 s
            // Capturing again makes getValue return the listener of the newest placement request.
            tapjoy.verify(() -> Tapjoy.getPlacement(eq("offerwall"), placements.capture()), times(2));

            TJPlacement placement = mock(TJPlacement.class);
            // Content ready for the newest placement sends "true" to Lua and makes isAdLoaded(5)
            // true.
            placements.getValue().onContentReady(placement);
            idle();
            assertEquals(Arrays.asList("false", "false", "true"), events("tapjoy_state"));
            assertTrue(LuaHelper.isAdLoaded(5));
            // Command 16 is expected to show the loaded placement's content.
            LuaHelper.luaCommand(16, "");
            idle();
            verify(placement).showContent();

            // A dismissal marks the wall unloaded and requests the placement a third time.
            placements.getValue().onContentDismiss(placement);
            idle();
            assertFalse(LuaHelper.isAdLoaded(5));
            tapjoy.verify(() -> Tapjoy.getPlacement(eq("offerwall"), any()), times(3));
        }
    }

    @Test
    public void tapjoyRetriesAFailedConnectUntilTheActivityEnds() {
        ArgumentCaptor<TJConnectListener> connects = ArgumentCaptor.forClass(TJConnectListener.class);
        // A plain static mock: connect does nothing, so the test fires the failure callback
        // itself.
        try (MockedStatic<Tapjoy> tapjoy = mockStatic(Tapjoy.class)) {
            launch();
            tapjoy.verify(() -> Tapjoy.connect(any(), anyString(), any(Hashtable.class), connects.capture()));
            // A failure schedules another connect within 2 s of looper time.
            connects.getValue().onConnectFailure();
            idleFor(2000);
            tapjoy.verify(() -> Tapjoy.connect(any(), anyString(), any(Hashtable.class), any()), times(2));

            connects.getValue().onConnectFailure();
            // Destroying the activity before the next retry is due stops it: the count stays at
            // two and the activity instance is cleared.
            controller.destroy();
            idleFor(4000);
            tapjoy.verify(() -> Tapjoy.connect(any(), anyString(), any(Hashtable.class), any()), times(2));
        }
        assertNull(AppActivity.getInstance());
    }
}
