/*
 * Checks the work done at app start. AppConst values come from string resources and manifest
 * metadata, and the storage folder falls back to the app's files folder. The UDID and the Adjust
 * status survive a second onCreate, and the top activity is tracked. Soft-keyboard changes are
 * reported to Lua, and onResume clears the badge and recycles the share image.
 */
package vip.luckfun.fortune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.Display;
import android.view.View;

import com.onesignal.shortcutbadger.ShortcutBadger;

import org.junit.Test;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

import vip.luckfun.fortune.activity.TermsAndPolicyActivity;
import vip.luckfun.fortune.utils.LogUtil;

public class LaunchJobTest extends AppTestBase {

    @Test
    public void launchFillsTheConstantsFromTheStringsAndMetaData() throws Exception {
        assertEquals(app.getString(R.string.fyber_app_id), AppConst.FYBER_APP_ID);
        assertEquals(app.getString(R.string.fyber_security_token), AppConst.FYBER_SECURITY_TOKEN);
        // AppTestBase already ran AppConst.init, which must leave an existing directory at
        // STORAGE_PATH.
        assertTrue(new File(AppConst.STORAGE_PATH).isDirectory());
        assertFalse(LogUtil.isDebug());

        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Setting app_debug=true in the package's metadata and running init again switches LogUtil
        // to debug; it is switched off right after, so the rest of the run sees the default.
        info.applicationInfo.metaData.putBoolean("app_debug", true);
        AppConst.init(app);
        assertTrue(LogUtil.isDebug());
        LogUtil.setDebug(false);

        // mounted external storage where the folder can't be made: the app's files folder is used
        File notAFolder = new File(app.getCacheDir(), "not_a_folder");
        // A plain file used as the parent of the external root makes any folder below it
        // impossible to create.
        assertTrue(notAFolder.createNewFile());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(new File(notAFolder, "sdcard").toPath());
        // Cleared so init chooses the folder again instead of keeping the one already set.
        AppConst.STORAGE_PATH = null;
        AppConst.init(app);
        assertEquals(app.getFilesDir().getAbsolutePath(), AppConst.STORAGE_PATH);
    }

    @Test
    public void nextLaunchKeepsTheUdidAndRestoresTheAdjustStatus() {
        String udid = FortuneApp.UDID;
        assertFalse(udid.isEmpty());
        // Saved before the second onCreate, which must read it back into FortuneApp.ADJUST_STATUS.
        app.saveLocalData("ADJUST_STATUS", "Organic");

        // A second onCreate on the same storage acts as the next launch; the UDID must come back
        // unchanged.
        app.onCreate();

        assertEquals(udid, FortuneApp.UDID);
        assertEquals("Organic", FortuneApp.ADJUST_STATUS);
    }

    @Test
    public void topActivityIsTheNewestLiveOne() {
        // Before any activity exists, the name is the empty string.
        assertEquals("", app.getTopActivityName());
        launch();
        ActivityController<TermsAndPolicyActivity> terms = Robolectric.buildActivity(TermsAndPolicyActivity.class,
                new Intent().putExtra("title", "Terms of Service").putExtra("path", "about:blank")).setup();
        assertEquals(TermsAndPolicyActivity.class.getName(), app.getTopActivityName());

        // Destroying the newest activity makes the one below it the top again.
        terms.destroy();
        assertEquals(AppActivity.class.getName(), app.getTopActivityName());
    }

    @Test
    public void softKeyboardShowingAndHidingReachLua() {
        launch();
        Display display = activity.getWindowManager().getDefaultDisplay();
        ShadowDisplay shadowDisplay = shadowOf(display);
        View decor = activity.getWindow().getDecorView();
        int height = display.getHeight();

        // Shrinking the display by 600 px and firing a global layout reads as the keyboard
        // opening; restoring the height reads as it closing, so Lua gets "true" and then "false".
        shadowDisplay.setHeight(height - 600);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        idle();
        shadowDisplay.setHeight(height);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        idle();

        assertEquals(Arrays.asList("true", "false"), events("keyboardStatusChanged"));
    }

    @Test
    public void resumeClearsTheBadgeAndRecyclesTheShareImage() {
        launch();
        Bitmap shareImg = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
        activity.setShareImg(shareImg);
        // ShortcutBadger is mocked only inside this block, so the badge call during resume is
        // recorded and verified against this activity.
        try (MockedStatic<ShortcutBadger> badger = mockStatic(ShortcutBadger.class)) {
            controller.pause().resume();
            badger.verify(() -> ShortcutBadger.removeCount(activity));
        }
        // After resume the activity still returns a share image, while the bitmap set before has
        // been recycled.
        assertNotNull(activity.getShareImg());
        assertTrue(shareImg.isRecycled());
    }
}
