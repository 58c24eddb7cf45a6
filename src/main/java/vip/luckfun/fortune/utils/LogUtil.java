package vip.luckfun.fortune.utils;

import android.util.Log;

/**
 * Debug logging that is silent unless the app_debug meta-data turned it on.
 */
public class LogUtil {
    private static boolean debug;

    private LogUtil() {
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        LogUtil.debug = debug;
    }

    /**
     * A tag that is not a String is named by its class, so callers may pass this.
     */
    public static void d(Object tag, Object... messages) {
        if (!debug) {
            return;
        }
        String name = tag instanceof String ? (String) tag : tag == null ? "null" : tag.getClass().getSimpleName();
        StringBuilder sb = new StringBuilder();
        for (Object message : messages) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(message);
        }
        Log.d(name, sb.toString());
    }
}
