package vip.luckfun.fortune.interfaces;

import vip.luckfun.fortune.dialog.BaseDialog;

/**
 * Told when a BaseDialog's window gains or loses focus and when it is dismissed.
 */
public interface DialogChangedListener {
    void onWindowFocusChanged(BaseDialog dialog, boolean focused);

    void onDismiss(BaseDialog dialog);
}
