package vip.luckfun.fortune.utils;

import android.content.Context;

public class UiUtil {
    private UiUtil() {
    }

    /**
     * Rounds to the nearest pixel, e.g. 10 dp at density 3 gives 30.
     */
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
