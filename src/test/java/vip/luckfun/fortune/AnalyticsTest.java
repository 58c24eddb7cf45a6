/*
 * Checks how LuaHelper's analytics calls reach Firebase, AppsFlyer, Facebook and Adjust by
 * replacing each SDK's static entry point with a Mockito static mock before every test and closing
 * it after. Firebase, AppsFlyer and Facebook hand back the plain mocks held in fields, so the
 * tests verify calls on those instances. Adjust gets no instance, so its static trackEvent is
 * verified directly and the AdjustEvent it received is read through reflection. The static mocks
 * must be closed after each test, because Mockito refuses a second static mock of a class still
 * open on the same thread.
 */
package vip.luckfun.fortune;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;

import android.content.Context;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;

/**
 * Analytics leave the app at the SDKs' static entries; these are observed there.
 */
public class AnalyticsTest extends AppTestBase {
    private MockedStatic<FirebaseAnalytics> firebaseStatic;
    private MockedStatic<AppsFlyerLib> appsFlyerStatic;
    private MockedStatic<AppEventsLogger> facebookStatic;
    private MockedStatic<Adjust> adjustStatic;
    /**
     * Returned by the stubbed getInstance and newLogger factories, so verify() on these sees
     * whatever the app logged through them.
     */
    private final FirebaseAnalytics firebase = mock(FirebaseAnalytics.class);
    private final AppsFlyerLib appsFlyer = mock(AppsFlyerLib.class);
    private final AppEventsLogger facebook = mock(AppEventsLogger.class);

    @Before
    public void observeSdks() {
        firebaseStatic = mockStatic(FirebaseAnalytics.class);
        // any(Context.class) matches whichever context the code passes, the application or an
        // activity.
        firebaseStatic.when(() -> FirebaseAnalytics.getInstance(any(Context.class))).thenReturn(firebase);
        appsFlyerStatic = mockStatic(AppsFlyerLib.class);
        appsFlyerStatic.when(AppsFlyerLib::getInstance).thenReturn(appsFlyer);
        facebookStatic = mockStatic(AppEventsLogger.class);
        facebookStatic.when(() -> AppEventsLogger.newLogger(any(Context.class))).thenReturn(facebook);
        // Left unstubbed: Adjust's static methods then do nothing, and their calls are only
        // recorded for adjustStatic.verify.
        adjustStatic = mockStatic(Adjust.class);
    }

    @After
    public void release() {
        // Runs even after a failed test, so the next observeSdks can register the same classes
        // again.
        firebaseStatic.close();
        appsFlyerStatic.close();
        facebookStatic.close();
        adjustStatic.close();
    }

    @Test
    public void funnelEventSendsTheTagAsUserId() {
        // The second argument is expected in Firebase's bundle under "userId", while AppsFlyer
        // gets only the event name with a null value map.
        LuaHelper.funnelEvent("level_up", "player-7");
        verify(firebase).logEvent(eq("level_up"), argThat(b -> "player-7".equals(b.getString("userId"))));
        verify(appsFlyer).trackEvent(app, "level_up", null);

        LuaHelper.funnelEvent("open_shop", "");
        // An empty tag means no bundle at all: Firebase receives null, not an empty Bundle.
        verify(firebase).logEvent(eq("open_shop"), isNull());
        verify(appsFlyer).trackEvent(app, "open_shop", null);
    }

    @Test
    public void fyberWorthEventReportsThePurchaseToEveryNetwork() {
        // The text "1.5" is expected as the float 1.5f in Firebase's "value", as the BigDecimal
        // 1.5 in Facebook's logPurchase, and as the REVENUE entry of AppsFlyer's map, always in
        // USD.
        LuaHelper.fyberWorthEvent("1.5");
        verify(firebase).logEvent(eq(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE),
                argThat(b -> b.getFloat("value") == 1.5f && "USD".equals(b.getString("currency"))));
        // eq on a BigDecimal uses equals, which also compares scale, so the expected value is
        // built from the text "1.5"; a value of 1.50 would not match.
        verify(facebook).logPurchase(eq(new BigDecimal("1.5")), eq(Currency.getInstance("USD")), any(Bundle.class));
        @SuppressWarnings("unchecked")
        ArgumentCaptor<Map<String, Object>> values = ArgumentCaptor.forClass(Map.class);
        // The captor keeps the map passed to AppsFlyer so its entries can be checked one by one,
        // including FortuneApp.UDID under "udid".
        verify(appsFlyer).trackEvent(eq(app), eq(AFInAppEventType.PURCHASE), values.capture());
        assertEquals(new BigDecimal("1.5"), values.getValue().get(AFInAppEventParameterName.REVENUE));
        assertEquals(FortuneApp.UDID, values.getValue().get("udid"));
    }

    @Test
    public void aWorthThatIsNoNumberCountsAsZeroButKeepsItsText() {
        // Text that is not a number is sent as 0 to Firebase and Facebook, while the raw text
        // "lots" still goes to Firebase under "worth".
        LuaHelper.fyberWorthEvent("lots");
        verify(firebase).logEvent(eq(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE),
                argThat(b -> b.getFloat("value") == 0f && "lots".equals(b.getString("worth"))));
        // new BigDecimal(0) has scale 0, so the purchase amount must have exactly that form to
        // pass eq.
        verify(facebook).logPurchase(eq(new BigDecimal(0)), eq(Currency.getInstance("USD")), any(Bundle.class));
    }

    @Test
    public void adjustEventTracksTheRevenueInUsd() {
        LuaHelper.adjustEvent("abc123", "2.25");
        // The second call has non-numeric text; times(2) checks that both calls reached
        // Adjust.trackEvent, and getAllValues keeps call order, so index 0 holds 2.25 and index 1
        // holds 0.
        LuaHelper.adjustEvent("abc124", "n/a");
        ArgumentCaptor<AdjustEvent> events = ArgumentCaptor.forClass(AdjustEvent.class);
        adjustStatic.verify(() -> Adjust.trackEvent(events.capture()), org.mockito.Mockito.times(2));
        assertEquals(2.25, revenue(events.getAllValues().get(0)), 0);
        assertEquals(0, revenue(events.getAllValues().get(1)), 0);
    }

    /**
     * Reads AdjustEvent's private revenue and currency fields with setAccessible, asserts the
     * currency is "USD", then returns the revenue. A reflection failure, such as a missing field,
     * is rethrown as an AssertionError so the test fails with its cause.
     */
    private static double revenue(AdjustEvent event) {
        try {
            java.lang.reflect.Field revenue = AdjustEvent.class.getDeclaredField("revenue");
            java.lang.reflect.Field currency = AdjustEvent.class.getDeclaredField("currency");
            revenue.setAccessible(true);
            currency.setAccessible(true);
            assertEquals("USD", currency.get(event));
            return (Double) revenue.get(event);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
