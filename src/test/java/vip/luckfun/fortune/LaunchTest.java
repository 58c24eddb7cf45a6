/*
 * Starts the app the way the launcher does: the launcher activity class is resolved from the
 * manifest's launch intent and built with that intent. After 3 s of main-looper time it checks the
 * activity singleton, a MoPubView banner at index 1 of the GL view's parent, a started
 * GuardianService and a first tapjoy_state event of "false". It does not extend AppTestBase, so it
 * clears the recorded Lua events itself.
 */
package vip.luckfun.fortune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.mopub.mobileads.MoPubView;

import org.cocos2dx.lua.ShadowLuaHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vip.luckfun.fortune.services.GuardianService;

/**
 * Starts the app as Android does: the Application named in the manifest, then the activity that
 * the launcher intent names. Run alone, it is the README's start command and prints the Lua events.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void appStartsFromItsManifestAndOpensTheGame() throws Exception {
        ShadowLuaHelper.EVENTS.clear();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof FortuneApp);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(
                app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        AppActivity activity = (AppActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("started " + app.getClass().getName() + ", then " + activity.getClass().getName());
        // Set after setup but before the looper runs, so only work still queued at this point can
        // see this id.
        FortuneApp.userId = "player-1";
        // Three seconds of main-looper time let delayed startup work run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));

        assertEquals(activity, AppActivity.getInstance());
        assertNotNull(activity.getGLSurfaceView().getParent());
        // The banner is expected as the second child of the GL view's parent.
        assertTrue(((android.view.ViewGroup) activity.getGLSurfaceView().getParent()).getChildAt(1) instanceof MoPubView);
        // Searches every started service intent for one naming GuardianService; intents without a
        // component are skipped.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(service -> service.getComponent() != null
                && GuardianService.class.getName().equals(service.getComponent().getClassName())));
        assertEquals("false", ShadowLuaHelper.params("tapjoy_state").get(0));
    }
}
