/*
 * Builds the dialog shown while a rewarded video loads, on top of NativeAdDialog. layout() names
 * the layout resource, and initView fills that view: it sets the dialog width from the screen
 * width, adds the ad view that bindNativeAd leaves in adView when there is one, rounds the
 * background, and wires a close button that dismisses the dialog.
 */
package vip.luckfun.fortune.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import vip.luckfun.fortune.R;
import vip.luckfun.fortune.utils.UiUtil;

/**
 * Shown while a rewarded video loads: a title over the loaded native ad, and a close button.
 */
public class VideoLoadingDialog extends NativeAdDialog {

    public VideoLoadingDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected int layout() {
        return R.layout.dialog_video_loading;
    }

    @Override
    protected void initView(View view) {
        ViewGroup parent = view.findViewById(R.id.parent);
        // The width is the screen width less 44 dp. On a 1080 px screen at density 3, that is 1080
        // - 132 = 948 px.
        setWidth(getContext().getResources().getDisplayMetrics().widthPixels - UiUtil.dp2px(getContext(), 44));
        // The value bindNativeAd returns becomes the ad view's height. The null check on adView
        // lets the dialog still open, without an ad, when nothing was bound.
        int height = bindNativeAd(view);
        if (adView != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            params.setMargins(UiUtil.dp2px(getContext(), 16), UiUtil.dp2px(getContext(), 60),
                    UiUtil.dp2px(getContext(), 16), UiUtil.dp2px(getContext(), 16));
            parent.addView(adView, params);
        }
        parent.setBackground(getBackground(-1, -1, UiUtil.dp2px(getContext(), 16)));
        view.findViewById(R.id.img_close).setOnClickListener(v -> dismiss());
        TextView title = view.findViewById(R.id.tv_title);
        title.setText(R.string.video_loading_title);
        title.setTextColor(0xffffffff);
    }
}
