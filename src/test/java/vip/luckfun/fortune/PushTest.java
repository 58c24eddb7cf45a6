/*
 * Checks how the app forwards data to OneSignal and how it reacts to received pushes. The push
 * tests take the handler registered at launch out of OneSignal's private builder by reflection and
 * feed it synthetic notifications built by push(). They then count the AppsFlyer events and the
 * Lua events recorded under "onesignal". AppsFlyerLib.getInstance is mocked only while the pushes
 * are handled, and the Lua events are read after idle().
 */
package vip.luckfun.fortune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.mockito.MockedStatic;

import java.lang.reflect.Field;

public class PushTest extends AppTestBase {

    @Test
    public void tagAndEmailReachOneSignal() {
        // OneSignal's statics are mocked for the whole block, so the two LuaHelper calls reach no
        // real SDK and need no launch. The verifies check that the arguments are forwarded
        // unchanged.
        try (MockedStatic<OneSignal> oneSignal = mockStatic(OneSignal.class)) {
            LuaHelper.setOneSignalTag("vip_level", "3");
            LuaHelper.setOneSignalEmail("player@app.example");
            oneSignal.verify(() -> OneSignal.sendTag("vip_level", "3"));
            oneSignal.verify(() -> OneSignal.setEmail("player@app.example"));
        }
    }

    @Test
    public void taskPushesFeedTheWorthStatisticsAndEveryPushReachesLua() throws Exception {
        launch();
        OneSignal.NotificationReceivedHandler handler = receivedHandler();
        AppsFlyerLib appsFlyer = mock(AppsFlyerLib.class);
        try (MockedStatic<AppsFlyerLib> appsFlyerStatic = mockStatic(AppsFlyerLib.class)) {
            appsFlyerStatic.when(AppsFlyerLib::getInstance).thenReturn(appsFlyer);
            // The test sends two task pushes and one plain push. It expects one PURCHASE event per
            // task push, whatever its worth, and one extra "tapjoy_task" event only for the tapjoy
            // push. All three payloads must reach Lua in arrival order.
            handler.notificationReceived(push(new JSONObject().put("type", "fyber_task").put("worth", "0.5")));
            handler.notificationReceived(push(new JSONObject().put("type", "tapjoy_task").put("worth", "2")));
            handler.notificationReceived(push(new JSONObject().put("type", "news")));
        }
        idle();
        // anyMap leaves the values of the PURCHASE event unchecked; only the count is asserted.
        verify(appsFlyer, times(2)).trackEvent(eq(app), eq(AFInAppEventType.PURCHASE), anyMap());
        verify(appsFlyer).trackEvent(app, "tapjoy_task", null);
        assertEquals(3, events("onesignal").size());
        assertEquals("fyber_task", new JSONObject(events("onesignal").get(0)).getString("type"));
        assertEquals("news", new JSONObject(events("onesignal").get(2)).getString("type"));
    }

    @Test
    public void aPushWithoutAdditionalDataSendsNothing() throws Exception {
        launch();
        AppsFlyerLib appsFlyer = mock(AppsFlyerLib.class);
        try (MockedStatic<AppsFlyerLib> appsFlyerStatic = mockStatic(AppsFlyerLib.class)) {
            appsFlyerStatic.when(AppsFlyerLib::getInstance).thenReturn(appsFlyer);
            // With additionalData null, neither AppsFlyer nor Lua may receive anything.
            receivedHandler().notificationReceived(push(null));
        }
        idle();
        verify(appsFlyer, never()).trackEvent(any(), any(), any());
        assertTrue(events("onesignal").isEmpty());
    }

    /** The handler FortuneApp gave OneSignal at launch, where OneSignal keeps it. */
    private static OneSignal.NotificationReceivedHandler receivedHandler() throws Exception {
        // mInitBuilder is static, hence get(null). The handler sits in a private field of that
        // builder object, so both steps depend on the OneSignal SDK's private field names.
        Field builderField = OneSignal.class.getDeclaredField("mInitBuilder");
        builderField.setAccessible(true);
        Object builder = builderField.get(null);
        Field handlerField = builder.getClass().getDeclaredField("mNotificationReceivedHandler");
        handlerField.setAccessible(true);
        return (OneSignal.NotificationReceivedHandler) handlerField.get(builder);
    }

    private static OSNotification push(JSONObject additionalData) {
        // Only payload.additionalData is filled; every other payload field keeps its default.
        OSNotification notification = new OSNotification();
        notification.payload = new OSNotificationPayload();
        notification.payload.additionalData = additionalData;
        return notification;
    }
}
