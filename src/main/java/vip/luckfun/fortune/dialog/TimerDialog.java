/*
 * Counts down inside an ad dialog. initView binds the native ad, adds a large yellow TimerView
 * that reads values from acquirer, and scales the panel in. countdown is shared by the
 * constructor, setLuaParams and acquirer. When it runs out, it moves forward by a day and the game
 * side is asked to resynchronize through sync. sync also runs whenever the window regains focus,
 * and dismissal destroys the timer.
 */
package vip.luckfun.fortune.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import vip.luckfun.fortune.AppActivity;
import vip.luckfun.fortune.LuaHelper;
import vip.luckfun.fortune.R;
import vip.luckfun.fortune.utils.UiUtil;
import vip.luckfun.fortune.widget.TimerView;

/**
 * 倒计时
 */
public class TimerDialog extends VideoLoadingDialog implements TimerView.TimeAcquirer {
    /**
     * Created in initView, so it is null until then; the focus and dismiss handlers both check it.
     */
    private TimerView timer;
    /**
     * Seconds left; acquirer returns it and then decrements it, and setLuaParams can replace it.
     */
    protected int countdown;

    /**
     * seconds is the time left, as the 24-hour reset in acquirer implies.
     */
    public TimerDialog(@NonNull Context context, int seconds) {
        super(context);
        countdown = seconds;
    }

    @Override
    protected void initView(View view) {
        View parent = view.findViewById(R.id.parent);
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        setWidth(width - UiUtil.dp2px(getContext(),44));//16 + 16 + 12
        // Must follow setWidth, because bindNativeAd scales the ad height from the stored width.
        int height = bindNativeAd(view);
        if (adView != null) {
            ((ViewGroup)parent).addView(adView);
            ViewGroup.LayoutParams params = adView.getLayoutParams();
            params.height = height;
            ((FrameLayout.LayoutParams) params).setMargins(
                    UiUtil.dp2px(getContext(),16),
                    UiUtil.dp2px(getContext(),152),
                    UiUtil.dp2px(getContext(),16),
                    UiUtil.dp2px(getContext(),16)
            );
            // The 152dp top margin starts the ad 14dp below the timer, which spans 88dp to 138dp
            // from the top.
            adView.setLayoutParams(params);
        }
        parent.setBackground(getBackground(-1,-1,UiUtil.dp2px(getContext(),16)));
        view.findViewById(R.id.img_close)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
        TextView title = view.findViewById(R.id.tv_title);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) title.getLayoutParams();
        params.height = UiUtil.dp2px(getContext(),120);
        title.setLayoutParams(params);
        title.setText(getTitle());
        title.setTextColor(0xffffffff);
        title.setTypeface(null, Typeface.NORMAL);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // The timer sits over the 120dp title area, 88dp from the top and 50dp tall.
        timer = new TimerView(getContext() );
        timer .setTextColor(0xfffdff00 );
        timer .setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        timer .setGravity(Gravity.CENTER);
        timer.setTypeface(null,Typeface.BOLD);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                UiUtil.dp2px(getContext(),50));
        layoutParams.setMargins(
                0,
                UiUtil.dp2px(getContext(),88),
                0,
                0);
        ((ViewGroup)parent).addView(timer,layoutParams);
        // This dialog is passed as the TimeAcquirer, so the displayed values come from acquirer.
        timer.start(this);
        animationEnter(parent);
    }

    protected void animationEnter(View adView) {
        // Grows from zero to full size in 200ms, pivoting on the parent's bottom-right corner
        // (relative value 1 on both axes).
        ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 1);
        animation.setDuration(200);
        adView.startAnimation(animation);
    }

    protected CharSequence getTitle(){
        return getContext().getString(R.string.timer_title);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        //可见时同步
        if (hasFocus && timer != null) {
            // Before initView creates the timer, gaining focus triggers no sync.
            sync();
        }
    }

    @Override
    public void setLuaParams(String luaParams) {

        // A non-numeric string leaves countdown unchanged; the exception is only printed.
        try {
            countdown = Integer.parseInt(luaParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (timer != null) {
            timer.destroy();
        }
    }

    @Override
    public int acquirer() {
        //说明已经到头了，等待24h
        if (countdown < 0) {
            // Wraps forward one day: -1 becomes 86399, which is returned, and the next call gives
            // 86398.
            countdown += 3600 * 24;
            sync();
        }
        // Post-decrement returns the current value, so a start of 3 yields 3, 2, 1, 0 and then
        // wraps.
        return countdown--;
    }

    @Override
    public void sync() {
        final AppActivity activity = AppActivity.getInstance();
        if (activity != null && !activity.isDestroyed()) {
            activity.runOnGLThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    // Sends only the event name with an empty payload; when the activity is
                    // missing or destroyed, nothing is sent.
                    LuaHelper.dispatchEvent("sync_release_time", "" );
                }
            }, 500);
        }
    }
}
