/*
 * Detects the soft keyboard by checking the window's visible height on each global layout against
 * the last recorded height. setListener only constructs the instance; the layout listener it
 * registers captures it and keeps it alive. Changes at or below the threshold leave the recorded
 * height as it is, so they are measured against the old value.
 */
package vip.luckfun.fortune.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * Watches the height of the window's visible frame: a drop of more than 200 px is the soft
 * keyboard showing, a rise of more than 200 px is it hiding.
 */
public class SoftKeyBoardListener {
    private static final int THRESHOLD = 200;
    private final View rootView;
    private final OnSoftKeyBoardChangeListener listener;
    private int visibleHeight;

    private SoftKeyBoardListener(Activity activity, OnSoftKeyBoardChangeListener listener) {
        this.listener = listener;
        rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this::onLayout);
    }

    public static void setListener(Activity activity, OnSoftKeyBoardChangeListener listener) {
        new SoftKeyBoardListener(activity, listener);
    }

    private void onLayout() {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        int height = r.height();
        // Zero means no height has been recorded yet, so the first layout only stores the height.
        if (visibleHeight == 0) {
            visibleHeight = height;
        } else if (visibleHeight - height > THRESHOLD) {
            listener.keyBoardShow(visibleHeight - height);
            visibleHeight = height;
        } else if (height - visibleHeight > THRESHOLD) {
            listener.keyBoardHide(height - visibleHeight);
            visibleHeight = height;
        }
    }

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }
}
