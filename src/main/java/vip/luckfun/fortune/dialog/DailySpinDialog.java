/*
 * Shows the daily free-spin countdown with its own title and no enter animation. Unlike its
 * parent, it stops at zero instead of wrapping to a new day. Its sync asks the game side, 500ms
 * later on the GL thread, to resend the spin time.
 */
package vip.luckfun.fortune.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import vip.luckfun.fortune.AppActivity;
import vip.luckfun.fortune.LuaHelper;
import vip.luckfun.fortune.R;

/**
 * 根据剩余免费转盘时间异步同步到C++
 */
public class DailySpinDialog extends TimerDialog {

    public DailySpinDialog(@NonNull Context context, int seconds) {
        super(context, seconds);
    }

    @Override
    protected CharSequence getTitle() {
        return getContext().getString(R.string.daily_spin_title);
    }

    @Override
    protected void animationEnter(View adView) {
    }

    @Override
    public int acquirer() {
        // Once below zero, every call returns 0 without decrementing further; a start of 1 yields
        // 1, 0, 0, 0 and so on.
        if (countdown < 0) {
            return 0;
        }
        return countdown--;
    }

    @Override
    public void sync() {
        final AppActivity activity = AppActivity.getInstance();
        if (activity != null && !activity.isDestroyed()) {
            activity.runOnGLThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    LuaHelper.dispatchEvent("sync_daily_spin_time", "");
                }
            }, 500);
        }
    }

}
