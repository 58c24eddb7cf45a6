/*
 * Loads app-wide settings into static fields once, from resources and manifest metadata, so init
 * must run before anything reads them. It picks a storage folder and sets the LogUtil debug flag.
 */
package vip.luckfun.fortune;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

import vip.luckfun.fortune.utils.LogUtil;

/**
 * 常量类
 */
public class AppConst {

    public static String FYBER_APP_ID;

    public static String FYBER_SECURITY_TOKEN;

    public static String STORAGE_PATH;

    public static final String MINE_EMAIL = "contact@app.example";

    public static final String SHARE_FILE_NAME_PREFIX = "share_img_";

    public static void init(Application application) {
        FYBER_APP_ID = application.getString(R.string.fyber_app_id);
        FYBER_SECURITY_TOKEN = application.getString(R.string.fyber_security_token);
        // Prefers a good_luck folder on mounted external storage, when it exists or can be made.
        if (TextUtils.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED)) {
            STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    File.separator + "good_luck";
            File dir = new File(STORAGE_PATH);
            // A failed mkdirs clears the path so that the private-folder fallback below runs.
            if (!dir.exists() && !dir.mkdirs()) {
                STORAGE_PATH = null;
            }
        }

        if (STORAGE_PATH == null) {
            // 获取应用的私有文件夹路径，无需存储权限
            File dir = application.getFilesDir();
            if (dir != null) {
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // STORAGE_PATH stays null only when getFilesDir returns null.
                STORAGE_PATH = dir.getAbsolutePath();
            }
        }

        try {
            ApplicationInfo info = application.getPackageManager().getApplicationInfo(application.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info != null) {
                Bundle bundle = info.metaData;
                if (bundle != null) {
                    // The debug flag comes from the app_debug meta-data entry, defaulting to
                    // false; any failure in the lookup leaves LogUtil's current setting unchanged.
                    LogUtil.setDebug(bundle.getBoolean("app_debug", false));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
