/*
 * Holds two toast helpers. commentPrompt shows a long toast through the application instance.
 * settingNotification shows a hint and then opens this app's notification settings for a result.
 */
package vip.luckfun.fortune.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import vip.luckfun.fortune.AppActivity;
import vip.luckfun.fortune.FortuneApp;
import vip.luckfun.fortune.R;

public class ToastUtil {
    private ToastUtil() {
    }

    /**
     * Asks the player for a store review before the store page opens.
     */
    public static void commentPrompt() {
        FortuneApp app = FortuneApp.getInstance();
        // Without an application instance the prompt is skipped.
        if (app != null) {
            Toast.makeText(app, R.string.comment_prompt, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the hint and opens this app's notification settings; the return reaches
     * AppActivity.onActivityResult as NOTIFICATION_REQUEST_CODE.
     */
    public static void settingNotification(Activity activity) {
        Toast.makeText(activity, R.string.notification_hint, Toast.LENGTH_LONG).show();
        Intent intent;
        // From Android O on there is a screen for one app's notification settings, reached with
        // the package as an extra. Older versions open the app details screen, addressed by a
        // package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
        }
        // If no activity handles the intent, the exception is only printed: the toast has shown,
        // but no screen opens and no result comes back.
        try {
            activity.startActivityForResult(intent, AppActivity.NOTIFICATION_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
