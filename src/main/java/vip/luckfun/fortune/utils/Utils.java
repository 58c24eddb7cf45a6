/*
 * safetyRun and safetyCall catch every Throwable, errors included, and only print it. call
 * rethrows whatever the callable throws.
 */
package vip.luckfun.fortune.utils;

import java.util.concurrent.Callable;

public class Utils {

    private Utils() {
    }

    public static void safetyRun(Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A null result means either that the callable returned null or that it threw.
     */
    public static <V> V safetyCall(Callable<V> callable) {
        try {
            return callable.call();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static <V> V call(Callable<V> callable) throws Exception {
        return callable.call();
    }
}
