/*
 * Forwards app events to several analytics SDKs at once. funnelEvent logs a named event to
 * Firebase Analytics and AppsFlyer. fyberEvent reports a payout string as a USD purchase to
 * Firebase, the Facebook app events logger and AppsFlyer. adjustEvent sends a revenue event to
 * Adjust. Amounts that do not parse fall back to zero, so the event is still reported.
 */
package vip.luckfun.fortune.utils;

import android.content.Context;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import vip.luckfun.fortune.FortuneApp;

public class Statistics {

    private Statistics() {
    }

    /**
     * Returns without logging anything when the application instance is not available.
     */
    public static void funnelEvent(String key, Bundle bundle) {
        LogUtil.d("Statistics", key);
        FortuneApp app = FortuneApp.getInstance();
        if (app == null) {
            return;
        }
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(app);
        firebaseAnalytics.logEvent(key, bundle);
        // AppsFlyer receives only the key; the bundle's values go to Firebase alone.
        AppsFlyerLib.getInstance().trackEvent(app, key, null);
    }

    /**
     * Parses the payout twice: as a float for the bundle's "value" and as a BigDecimal for the
     * purchase amounts. "0.25" gives 0.25 in both, while "abc" or null gives 0 in both. "worth"
     * always keeps the raw string.
     */
    public static void fyberEvent(String payout) {
        FortuneApp app = FortuneApp.getInstance();
        Bundle bundle = new Bundle();
        bundle.putString("udid", FortuneApp.UDID);
        bundle.putString("worth", payout);            //收益（美元）
        bundle.putString("currency", "USD");          //货币 USD
        float value;
        try {
            value = Float.valueOf(payout);
        } catch (Exception e) {
            e.printStackTrace();
            value = 0f;
        }
        bundle.putFloat("value", value);              //收益
        // getFireBase turns an exception into null, so Firebase is skipped and the other two
        // reports still go out.
        FirebaseAnalytics firebaseAnalytics = getFireBase(app);
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);
        }
        BigDecimal price;
        try {
            price = new BigDecimal(payout);
        } catch (Exception e) {
            e.printStackTrace();
            price = new BigDecimal(0);
        }
        // The same bundle, including udid and the raw worth, is passed as the purchase parameters.
        AppEventsLogger.newLogger(app).logPurchase(price, Currency.getInstance("USD"), bundle);
        Map<String, Object> infoMap = new HashMap<>();
        infoMap.put("udid", FortuneApp.UDID);
        AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
        infoMap.put(AFInAppEventParameterName.CURRENCY, "USD");
        infoMap.put(AFInAppEventParameterName.REVENUE, price);
        appsFlyerLib.trackEvent(app, AFInAppEventType.PURCHASE, infoMap);
    }

    /**
     * Revenue stays 0 when worth does not parse, and the event is tracked anyway.
     */
    public static void adjustEvent(String token, String worth) {
        if (LogUtil.isDebug()) {
            System.out.println("== AdjustEvent = eventToken =" + token + "=worth=" + worth);
        }
        AdjustEvent revenueEvent = new AdjustEvent(token);
        double revenue = 0;
        try {
            revenue = Double.parseDouble(worth);
        } catch (Exception ignored) {
        }
        revenueEvent.setRevenue(revenue, "USD");
        Adjust.trackEvent(revenueEvent);
    }

    private static FirebaseAnalytics getFireBase(Context context) {
        FirebaseAnalytics firebaseAnalytics;
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        } catch (Exception e) {
            firebaseAnalytics = null;
            e.printStackTrace();
        }
        return firebaseAnalytics;
    }
}
