/*
 * Drives LuaHelper's page-opening calls on a launched activity and checks what each one starts: a
 * view intent for goToWeb, a mail intent for contactUs, the bundled terms or policy screen for
 * aboutme, and the app notification settings for luaCommand(14). Each check reads the next started
 * intent from the activity's shadow after idle(), so each call's effect is asserted before the
 * next call runs. The last test also feeds the settings result back to the activity and checks,
 * through a mocked FirebaseAnalytics, which event it logs.
 */
package vip.luckfun.fortune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import vip.luckfun.fortune.activity.TermsAndPolicyActivity;

public class PagesTest extends AppTestBase {

    @Test
    public void goToWebOpensTheLinkAfterTheCommentPrompt() {
        launch();
        // With a non-empty second argument the comment_prompt string is toasted, not the argument
        // itself. The empty argument in the second call adds no toast, so the count stays at 1.
        LuaHelper.goToWeb("https://app.example/store", "toast");
        idle();
        assertEquals(app.getString(R.string.comment_prompt), ShadowToast.getTextOfLatestToast());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://app.example/store"), intent.getData());

        LuaHelper.goToWeb("https://app.example/news", "");
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void goToWebWithNoAppForTheLinkBreaksNothing() {
        launch();
        // checkActivities(true) makes Robolectric throw for intents that no installed activity
        // resolves. The test passes only if goToWeb copes with that: no exception escapes and
        // nothing is recorded as started.
        shadowOf(app).checkActivities(true);
        LuaHelper.goToWeb("https://app.example/store", "");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void contactUsWritesAMail() {
        launch();
        LuaHelper.contactUs();
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals(Uri.parse("mailto:support@app.example"), intent.getData());
    }

    @Test
    public void aboutmeOpensTheBundledPolicyAndTerms() throws Exception {
        launch();
        String[][] pages = {{"policy", "Privacy Policy", "htmls/privacy_policy.html"},
                {"terms", "Terms of Service", "htmls/terms_of_service.html"}};
        for (String[] page : pages) {
            // Each row gives the key passed to aboutme, the expected screen title, and the asset
            // path the WebView should load.
            LuaHelper.aboutme(page[0]);
            idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(TermsAndPolicyActivity.class.getName(), intent.getComponent().getClassName());
            // The started intent is replayed into a fresh TermsAndPolicyActivity so its title and
            // loaded URL can be read. Opening the asset afterwards shows the file is really
            // bundled and not only named.
            TermsAndPolicyActivity terms = Robolectric.buildActivity(TermsAndPolicyActivity.class, intent).setup().get();
            assertEquals(page[1], ((TextView) terms.findViewById(R.id.tv_title)).getText().toString());
            WebView webView = terms.findViewById(R.id.webView);
            assertEquals("file:///android_asset/" + page[2], shadowOf(webView).getLastLoadedUrl());
            try (InputStream html = app.getAssets().open(page[2])) {
                assertTrue(html.read() > 0);
            }
            terms.findViewById(R.id.img_back).performClick();
            assertTrue(terms.isFinishing());
        }
        // An unknown key such as "faq" must start nothing.
        LuaHelper.aboutme("faq");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void notificationHintOpensTheSettingsAndReportsTheChoice() {
        launch();
        // While notifications are still enabled, command 14 starts nothing. Only after they are
        // switched off does it toast the hint and open the settings for a result.
        LuaHelper.luaCommand(14, "");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        LuaHelper.luaCommand(14, "");
        idle();
        assertEquals(app.getString(R.string.notification_hint), ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppActivity.NOTIFICATION_REQUEST_CODE, settings.requestCode);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.intent.getAction());
        assertEquals(app.getPackageName(), settings.intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        FirebaseAnalytics firebase = mock(FirebaseAnalytics.class);
        // The static mock only catches getInstance calls made inside this block, so the result has
        // to be delivered here. The verify after the block checks the event logged while
        // notifications are still off.
        try (MockedStatic<FirebaseAnalytics> firebaseStatic = mockStatic(FirebaseAnalytics.class)) {
            firebaseStatic.when(() -> FirebaseAnalytics.getInstance(any(Context.class))).thenReturn(firebase);
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        }
        verify(firebase).logEvent("notify_after_set_false", null);
    }
}
