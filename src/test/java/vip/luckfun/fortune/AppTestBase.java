package vip.luckfun.fortune;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.cocos2dx.lua.ShadowLuaHelper;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

/**
 * Each test starts with the app created from the manifest and an empty Lua record; launch() opens
 * AppActivity as the launcher does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected FortuneApp app;
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void startApp() {
        ShadowLuaHelper.EVENTS.clear();
        app = (FortuneApp) RuntimeEnvironment.getApplication();
        // each test is a new process: the storage folder is this app's, not an earlier test's
        AppConst.STORAGE_PATH = null;
        AppConst.init(app);
        // install-time permissions, which Android grants with the app
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    protected AppActivity launch() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static List<String> events(String name) {
        return ShadowLuaHelper.params(name);
    }

    /** Waits up to 5 s for work on another thread to hand an event to Lua. */
    protected static List<String> awaitEvents(String name) throws InterruptedException {
        for (int i = 0; i < 100 && events(name).isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        return events(name);
    }
}
