package vip.luckfun.fortune.spans;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An image span drawn at a set size in px; a size left at 0 keeps the drawable's own.
 */
public class SizedImageSpan extends ImageSpan {
    private int width;
    private int height;

    public SizedImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    public SizedImageSpan setWidth(int width) {
        this.width = width;
        return this;
    }

    public SizedImageSpan setHeight(int height) {
        this.height = height;
        return this;
    }

    @Override
    public Drawable getDrawable() {
        Drawable drawable = super.getDrawable();
        drawable.setBounds(0, 0, width > 0 ? width : drawable.getIntrinsicWidth(),
                height > 0 ? height : drawable.getIntrinsicHeight());
        return drawable;
    }
}
