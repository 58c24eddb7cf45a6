/*
 * Shows how many more scratch cards must be played to unlock, with a native ad placed in the
 * parent frame. initView sets the ad width, binds the ad and adds it with margins. It then applies
 * the rounded gradient background and wires the close button. The 100dp title shows its leading
 * word replaced by a lock icon and the remaining count in bold yellow.
 */
package vip.luckfun.fortune.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import vip.luckfun.fortune.R;
import vip.luckfun.fortune.spans.SizedImageSpan;
import vip.luckfun.fortune.utils.UiUtil;

/**
 * 刮刮乐解锁提示
 */
public class ScratchUnlockDialog  extends VideoLoadingDialog {
    /**
     * The title shows 40 minus this value, so 25 gives 15.
     */
    private int unScratchCount;

    public ScratchUnlockDialog(@NonNull Context context,int unScratchCount) {
        super(context);
        this.unScratchCount = unScratchCount;
    }

    @Override
    protected void initView(View view) {
        View parent = view.findViewById(R.id.parent);
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        setWidth(width - UiUtil.dp2px(getContext(),44));//16 + 16 + 12
        // Must follow setWidth, because the returned height is scaled from the stored width.
        int height = bindNativeAd(view);
        if (adView != null) {
            ((ViewGroup)parent).addView(adView);
            ViewGroup.LayoutParams params = adView.getLayoutParams();
            params.height = height;
            ((FrameLayout.LayoutParams) params).setMargins(
                    UiUtil.dp2px(getContext(),16),
                    UiUtil.dp2px(getContext(),80),
                    UiUtil.dp2px(getContext(),16),
                    UiUtil.dp2px(getContext(),16)
            );
            adView.setLayoutParams(params);
        }
        // The -1 sizes leave the gradient unsized so it fills the parent, with 16dp corners.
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
        params.height = UiUtil.dp2px(getContext(),100);
        title.setLayoutParams(params);
        title.setText(getTitle(40 - unScratchCount));
        title.setTextColor(0xffffffff);
        title.setTypeface(null, Typeface.NORMAL);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    }

    /**
     * Builds "lock Play N scratchers to unlock". Indices 0 to 4, the word "lock", become a 21x28dp
     * lock image. The count starts at index 10 and is colored and bolded over its digit length;
     * for example, count 15 spans indices 10 to 12.
     */
    private CharSequence getTitle(int count){
        SpannableStringBuilder ssb = new SpannableStringBuilder( String.format( "lock Play %s scratchers to unlock", String.valueOf(count)));
        System.out.println(ssb.toString());
        ssb.setSpan(new SizedImageSpan(getContext(),R.drawable.icon_lock)
                        .setWidth(UiUtil.dp2px(getContext(),21))
                        .setHeight(UiUtil.dp2px(getContext(),28)),
                0,4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(0xffffec00),10,10+String.valueOf(count).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new StyleSpan(Typeface.BOLD),10,10+String.valueOf(count).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return ssb;
    }

}
