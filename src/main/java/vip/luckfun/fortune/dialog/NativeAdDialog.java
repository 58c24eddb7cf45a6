/*
 * Serves as the base for dialogs that embed the currently loaded MoPub native ad, shown either as
 * an AdMob unified view or as a Facebook native layout. Subclasses call setWidth first and then
 * bindNativeAd from initView. bindNativeAd fills the matching layout, stores it in adView and
 * returns the height the caller should give it. On dismiss the stored view is torn down and the
 * shared advertising object releases its native ad.
 */
package vip.luckfun.fortune.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.NativeAd;

import java.util.ArrayList;
import java.util.List;

import vip.luckfun.fortune.AppActivity;
import vip.luckfun.fortune.R;
import vip.luckfun.fortune.advertising.Advertising;
import vip.luckfun.fortune.advertising.MoPubAdvertising;
import vip.luckfun.fortune.utils.LogUtil;
import vip.luckfun.fortune.utils.UiUtil;

/**
 * admob、facebook native dialog base
 */
public abstract class NativeAdDialog extends BaseDialog {
    /**
     * Set only when bindNativeAd binds an ad; otherwise it stays null, and subclasses check it
     * before adding it to their layout.
     */
    protected View adView;
    /**
     * Pixel width used for the ad's main image or media view, already reduced by 40dp.
     */
    private int width;

    public void setWidth(int w) {
        // Subclasses pass screen width minus 44dp. With 44dp as 132px and 40dp as 120px, a 1080px
        // screen stores 1080 - 132 - 120 = 828.
        width = w - UiUtil.dp2px(getContext(),40);
    }

    public int getWidth() {
        return this.width;
    }

    public NativeAdDialog(@NonNull Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only an AdMob view is destroyed directly; a Facebook layout is left as is. In both cases
        // the shared native ad is released.
        if (adView != null) {
            if (adView instanceof UnifiedNativeAdView) {
                ((UnifiedNativeAdView) adView).destroy();
            } else if (adView instanceof NativeAdLayout) {
            }
            AppActivity.getInstance().getAdvertising().destroyNativeAd();
        }
    }

    protected int bindNativeAd(View parent) {
        // Fallback height returned whenever no ad can be bound, in which case adView stays null.
        int defaultH = UiUtil.dp2px(getContext(), 174);
        AppActivity activity = AppActivity.getInstance();
        if (activity == null || activity.isDestroyed()){
            return defaultH;
        }
        Advertising ad = activity.getAdvertising();
        if (ad == null || !ad.isNativeAdLoaded()) {
            return defaultH;
        }
        // Assumes the advertising object's native ad is a MoPub NativeAd.
        NativeAd nativeAd = (NativeAd) ad.getNativeAd();

        if (nativeAd == null) {
            return defaultH;
        }
        BaseNativeAd base = nativeAd.getBaseNativeAd();
        com.facebook.ads.NativeAd facebookAd = null;
        UnifiedNativeAd admobAd = null;
        // Picks the network by the simple class name of MoPub's underlying ad. Any other network
        // leaves both references null, and the method returns the default height.
        if (base.getClass().getSimpleName().contains("GooglePlayServicesNativeAd")) {
            admobAd = MoPubAdvertising.findUnifiedNativeAdFromBase(base);
        } else if (base.getClass().getSimpleName().contains("FacebookNativeAd")) {
            facebookAd = MoPubAdvertising.findFacebookNativeAdFromBase(base);
        }

        if (admobAd == null && facebookAd == null) {
            return defaultH;
        }

        if (admobAd != null) {
            // 178dp covers the fixed parts of the layout; the scaled image height is added to it
            // below.
            int res = UiUtil.dp2px(getContext(), 178);
            // Inflated against parent without attaching, so the subclass adds it itself.
            UnifiedNativeAdView adView = (UnifiedNativeAdView) LayoutInflater.from(getContext()).inflate(R.layout.layout_native_ad, (ViewGroup) parent, false);
            //描述
            TextView body = adView.findViewById(R.id.tv_body);
            body.setText(admobAd.getBody());
            adView.setBodyView(body);

            //标题
            TextView headLine = adView.findViewById(R.id.tv_headline);
            headLine.setText(admobAd.getHeadline());
            adView.setHeadlineView(headLine);
            //icon
            ImageView icon = adView.findViewById(R.id.img_icon);
            // The icon is loaded through Glide with 5dp rounded corners, preferring the drawable
            // over the URI. With neither, the icon view stays empty but is still registered.
            com.google.android.gms.ads.formats.NativeAd.Image image = admobAd.getIcon();
            if (image == null) {
                LogUtil.d(this, "icon null");
            } else {
                if (image.getDrawable() != null) {
                    LogUtil.d(this, "icon drawable");
                    Glide.with(getContext())
                            .load(image.getDrawable())
                            .transform(new RoundedCorners(UiUtil.dp2px(getContext(), 5)))
                            .into(icon);
                } else if (image.getUri() != null) {
                    LogUtil.d(this, "icon uri", image.getUri());
                    Glide.with(getContext())
                            .load(image.getUri())
                            .transform(new RoundedCorners(UiUtil.dp2px(getContext(), 5)))
                            .into(icon);
                } else {
                    LogUtil.d(this, "icon null");
                }
            }
            adView.setIconView(icon);

            //大图
            ImageView imageView = adView.findViewById(R.id.img_image);
            //设置宽高
            int imageWidth = 0, imageHeight = 0;
            List<com.google.android.gms.ads.formats.NativeAd.Image> images = admobAd.getImages();
            if (images == null || images.size() <= 0) {
                LogUtil.d(this, "image null");
            } else {
                com.google.android.gms.ads.formats.NativeAd.Image mainImage = images.get(0);
                if (mainImage == null) {
                    LogUtil.d(this, "image null");
                } else {
                    if (mainImage.getDrawable() != null) {
                        LogUtil.d(this, "image drawable");
                        imageView.setImageDrawable(mainImage.getDrawable());
                        imageWidth = mainImage.getDrawable().getIntrinsicWidth();
                        imageHeight = mainImage.getDrawable().getIntrinsicHeight();
                    } else if (mainImage.getUri() != null) {
                        LogUtil.d(this, "image uri", mainImage.getUri());
                        imageView.setImageURI(mainImage.getUri());
                    }
                }
            }
            res += setViewWHByDialogWidth(imageView, imageWidth, imageHeight);
            adView.setImageView(imageView);

            //喊话
            TextView callToAction = adView.findViewById(R.id.tv_action);
            callToAction.setText(admobAd.getCallToAction());
            adView.setCallToActionView(callToAction);

            // Called after every asset view is registered on the ad view.
            adView.setNativeAd(admobAd);
            if (ad instanceof MoPubAdvertising) {
                ((MoPubAdvertising) ad).appsflyerTrack(activity, Advertising.ADMOB_NATIVE_EVENT);
            }
            this.adView = adView;
            // Keeps the bound ad object on the view under native_ad_id.
            this.adView.setTag(R.id.native_ad_id, admobAd);
            return res;
        }

        int res = UiUtil.dp2px(getContext(), 178); //48 + 130
        // Releases any views this Facebook ad was registered with before it is registered with the
        // new layout.
        facebookAd.unregisterView();
        NativeAdLayout adView = (NativeAdLayout) activity.getLayoutInflater().inflate(R.layout.layout_facebook_native_ad, (ViewGroup) parent, false);

        LinearLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(activity, facebookAd, adView);
        // The container is cleared first, so a rebind never stacks two ad choices views.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        //描述
        TextView body = adView.findViewById(R.id.tv_body);
        body.setText(facebookAd.getAdBodyText());

        //标题
        TextView headline = adView.findViewById(R.id.tv_headline);
        headline.setText(facebookAd.getAdHeadline());

        //icon
        ImageView icon = adView.findViewById(R.id.img_icon);

        //大图
        MediaView mediaView = adView.findViewById(R.id.media_view);
        // The media view gets no known size here, so its height always uses the 942:1800 ratio.
        // With width 828 that adds 828*942/1800 = 433 pixels.
        res += setViewWHByDialogWidth(mediaView, 0, 0);

        //喊话
        TextView callToAction = adView.findViewById(R.id.tv_action);
        callToAction.setText(facebookAd.getAdCallToAction());

        // The whole layout and the call-to-action are clickable; icon and media are passed to
        // registerViewForInteraction separately.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(adView);
        clickableViews.add(callToAction);
        facebookAd.registerViewForInteraction(adView, mediaView, icon, clickableViews);
        if (ad instanceof MoPubAdvertising) {
            ((MoPubAdvertising) ad).appsflyerTrack(activity, Advertising.FACEBOOK_NATIVE_EVENT);
        }
        this.adView = adView;
        this.adView.setTag(R.id.native_ad_id, facebookAd);
        return res;
    }

    /**
     * Gives the view the stored dialog width and a height that keeps the source aspect ratio, and
     * returns that height, or 0 when the view has no layout params. For a 1200x627 image at width
     * 828, the height is 828*627/1200 = 432 after integer truncation. If either size is zero, the
     * 942:1800 ratio is used instead.
     */
    private int setViewWHByDialogWidth(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.width = this.width;
            int h = params.width * 942 / 1800;
            if (width != 0 && height != 0) {
                h = params.width * height / width;
            }
            params.height = h;
            view.setLayoutParams(params);
            return h;
        }
        return 0;
    }
}
