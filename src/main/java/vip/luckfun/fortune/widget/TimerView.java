/*
 * Shows a remaining time as HH:MM:SS text, refreshed about once a second from the seconds a
 * TimeAcquirer reports. start() builds a 60-second CountDownTimer whose ticks read the acquirer;
 * when a run ends it restarts itself and asks the acquirer to sync, so the cycle repeats until
 * destroy(). Detaching from the window cancels the timer and reattaching starts it again.
 */
package vip.luckfun.fortune.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TimerView extends AppCompatTextView {

    private CountDownTimer timer;
    private TimeAcquirer acquirer;
    private boolean destroyed;
    /**
     * Set only when detaching cancelled an existing timer, so onAttachedToWindow knows there is a
     * timer to restart.
     */
    private boolean detached;

    public TimerView(Context context) {
        super(context);
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the cycle that onDetachedFromWindow cancelled, unless destroy() has run.
        if (detached && !destroyed) {
            detached = false;
            timer.start();
        }
    }

    public void start(TimeAcquirer acquirer) {
        // Cancelling first means only the newest timer keeps ticking when start is called again.
        if (timer != null) {
            timer.cancel();
        }
        this.acquirer = acquirer;
        timer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                TimerView.this.onTick();
            }

            @Override
            public void onFinish() {
                TimerView.this.onFinish();
            }
        };
        timer.start();
    }

    private void onTick() {
        if (acquirer != null) {
            setTextByTime(acquirer.acquirer());
        } else if (timer != null) {
            // Without an acquirer there is nothing to show, so ticking stops.
            timer.cancel();
        }
    }

    private void onFinish() {
        if (!destroyed) {
            // Restarting before sync keeps the cycle going.
            if (timer != null) {
                timer.start();
            }

            if (acquirer != null) {
                acquirer.sync();
            }
        }
    }

    private void setTextByTime(int time) {
        // Example: 3725 seconds gives 3725/3600=1, 3725%3600/60=2 and 3725%60=5, shown as
        // 01:02:05.
        setText(String.format("%s:%s:%s", wrapInt(time / 3600), wrapInt(time % 3600 / 60), wrapInt(time % 60)));
    }

    private String wrapInt(int i) {
        // Pads 0 to 9 to two digits; values above 99 keep all their digits.
        return i > 9 ? String.valueOf(i) : "0" + i;
    }

    /**
     * 结束计时器
     */
    public void destroy() {
        destroyed = true;
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling here stops both ticks and the restart done in onFinish, until the view is
        // attached again.
        if (timer != null) {
            timer.cancel();
            detached = true;
        }
    }

    /**
     * 时间获取接口
     */
    public interface TimeAcquirer {
        /**
         * 获取时间（秒）
         */
        int acquirer();

        /**
         * 同步时间
         */
        void sync();
    }
}
