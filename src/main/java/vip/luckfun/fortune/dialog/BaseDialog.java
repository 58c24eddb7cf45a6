/*
 * Gives the app's dialogs a shared transparent, full-screen frame. onCreate inflates the layout a
 * subclass names, hands the detached root to initView, sets it as content, and then stretches the
 * window to match its parent. The dialog registers itself as its own dismiss listener and ignores
 * outside ones. Dismissal and focus changes therefore reach only the one DialogChangedListener
 * given to setListener.
 */
package vip.luckfun.fortune.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import vip.luckfun.fortune.R;
import vip.luckfun.fortune.interfaces.DialogChangedListener;

/**
 * dialog base
 */
public abstract class BaseDialog extends Dialog implements DialogInterface.OnDismissListener {

    private DialogChangedListener mListener;

    BaseDialog(@NonNull Context context) {
        super(context, R.style.transparent_dialog);
        // Goes through super because this class's own setOnDismissListener ignores its argument,
        // so calling it would leave onDismiss unwired.
        super.setOnDismissListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = LayoutInflater.from(getContext()).inflate(layout(), null);
        initView(v);
        setContentView(v);
        fullscreen();
    }

    protected abstract void initView(View view);

    @LayoutRes
    protected abstract int layout();

    /**
     * Builds a top-to-bottom linear gradient between two fixed purple colors with the given corner
     * radius. Size is applied only when both sides are positive, so the -1 values subclasses pass
     * leave it sized by its view.
     */
    protected Drawable getBackground(int width, int height, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawable.setCornerRadius(radius);
        if (width > 0 && height > 0) {
            drawable.setSize(width, height);
        }
        drawable.setColors(new int[]{0xff5f21d1, 0xff9c4fff});
        return drawable;
    }

    private void fullscreen() {
        Window w = getWindow();
        if (w != null) {
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            w.setAttributes(lp);
        }
    }

    /**
     * Discards every listener passed in, so nothing can displace this dialog's own dismiss
     * handling; callers use setListener instead.
     */
    @Override
    public void setOnDismissListener(@Nullable OnDismissListener dismissListener) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mListener != null) {
            mListener.onDismiss(this);
        }
    }

    public DialogChangedListener getListener() {
        return mListener;
    }

    public void setListener(DialogChangedListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mListener != null) {
            mListener.onWindowFocusChanged(this, hasFocus);
        }
    }

    /**
     * No-op by default; TimerDialog overrides it to read a countdown from the string.
     */
    public void setLuaParams(String luaParams) {
    }
}
