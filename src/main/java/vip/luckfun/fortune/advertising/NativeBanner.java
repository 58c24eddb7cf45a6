/*
 * Builds the bottom native banner from the provider's shared native ad. It first checks the
 * activity, the provider and the load state, then unwraps the MoPub base ad by its class simple
 * name. A Google base ad becomes a UnifiedNativeAd and a Facebook base ad becomes a Facebook
 * NativeAd. The matching layout is inflated, filled and registered for clicks, handed to the
 * activity through setNativeAdView, added to the parent if there is one, and recorded with a watch
 * event. getHeadline adds an optional star rating drawn with an image span.
 */
package vip.luckfun.fortune.advertising;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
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
import vip.luckfun.fortune.spans.SizedImageSpan;
import vip.luckfun.fortune.utils.UiUtil;

public class NativeBanner {

    /**
     * No instances can be made, so only the static methods are reachable from outside.
     */
    private NativeBanner() {
    }

    public void showNativeBanner(AppActivity activity, String placement) {

    }

    /**
     * Returns silently when any precondition fails. A null parent still builds the view and hands
     * it to the activity, but leaves it unattached.
     */
    public static void showBottomNativeBanner(final AppActivity activity, ViewGroup parent) {
        if (activity == null) {
            return;
        }
        if (activity.isDestroyed()) {
            return;
        }
        Advertising advertising = activity.getAdvertising();
        if (advertising == null) {
            return;
        }
        if (!advertising.isNativeAdLoaded()) {
            return;
        }
        // getNativeAd() holds a MoPub NativeAd, as in NativeAdActivity and NativeAdDialog.
        NativeAd mopubNativeAd = (NativeAd) advertising.getNativeAd();
        if (mopubNativeAd == null) {
            return;
        }
        BaseNativeAd baseNativeAd = mopubNativeAd.getBaseNativeAd();

        UnifiedNativeAd unifiedNativeAd = null;
        com.facebook.ads.NativeAd fbNativeAd = null;

        // The match is a substring test on the simple class name. Any other base ad leaves both
        // references null, and nothing is shown.
        if (baseNativeAd.getClass().getSimpleName().contains("GooglePlayServicesNativeAd")) {
            unifiedNativeAd = MoPubAdvertising.findUnifiedNativeAdFromBase(baseNativeAd);
        } else if (baseNativeAd.getClass().getSimpleName().contains("FacebookNativeAd")) {
            fbNativeAd = MoPubAdvertising.findFacebookNativeAdFromBase(baseNativeAd);
        }

        if (unifiedNativeAd != null) {
            // Inflating with attachToRoot false takes layout params from the parent without adding
            // the view. It is added below only when the parent is non-null.
            UnifiedNativeAdView adView = (UnifiedNativeAdView) activity.getLayoutInflater().inflate(R.layout.layout_native_banner, parent, false);
            TextView tvBody = adView.findViewById(R.id.tv_body);
            tvBody.setText(unifiedNativeAd.getBody());
            adView.setBodyView(tvBody);
            TextView tvHeadline = adView.findViewById(R.id.tv_headline);
            tvHeadline.setText(getHeadline(activity, unifiedNativeAd.getHeadline(), unifiedNativeAd.getStarRating()));
            adView.setHeadlineView(tvHeadline);
            ImageView icon = adView.findViewById(R.id.img_icon);
            com.google.android.gms.ads.formats.NativeAd.Image nativeAdIcon = unifiedNativeAd.getIcon();
            // Same icon rule as the full-screen ad, but with 4 dp corners.
            if (nativeAdIcon != null) {
                if (nativeAdIcon.getDrawable() != null) {
                    Glide.with(activity).load(nativeAdIcon.getDrawable()).transform(new RoundedCorners(UiUtil.dp2px(activity, 4))).into(icon);
                } else {
                    if (nativeAdIcon.getUri() != null) {
                        Glide.with(activity).load(nativeAdIcon.getUri()).transform(new RoundedCorners(UiUtil.dp2px(activity, 4))).into(icon);
                    }
                }
            }

            adView.setIconView(icon);
            TextView tvAction = adView.findViewById(R.id.tv_action);
            tvAction.setText(unifiedNativeAd.getCallToAction());
            adView.setCallToActionView(tvAction);
            // Called after every asset view is registered on adView.
            adView.setNativeAd(unifiedNativeAd);
            activity.setNativeAdView(adView, unifiedNativeAd);
            if (parent != null) {
                parent.addView(adView);
            }
            // Tracking runs only for MoPubAdvertising, which Factory always returns.
            if (advertising instanceof MoPubAdvertising) {
                ((MoPubAdvertising) advertising).appsflyerTrack(activity, Advertising.ADMOB_NATIVE_EVENT);
            }
        } else if (fbNativeAd != null) {
            // Unbinds the ad from any view it was registered with before, since it is registered
            // again below.
            fbNativeAd.unregisterView();

            NativeAdLayout fbAdView = (NativeAdLayout) activity.getLayoutInflater().inflate(R.layout.layout_facebook_native_banner, parent, false);

            LinearLayout adChoicesContainer = fbAdView.findViewById(R.id.ad_choices_container);
            AdOptionsView adOptionsView = new AdOptionsView(activity, fbNativeAd, fbAdView);
            // Clearing the container first keeps repeated calls from stacking options views, and
            // index 0 puts the new one first.
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adOptionsView, 0);

            TextView fbTextBody = fbAdView.findViewById(R.id.tv_body);
            fbTextBody.setText(fbNativeAd.getAdBodyText());
            TextView fbTextHeadline = fbAdView.findViewById(R.id.tv_headline);
            fbTextHeadline.setText(getHeadline(activity, fbNativeAd.getAdHeadline(), null));
            ImageView fbImageIcon = fbAdView.findViewById(R.id.img_icon);
            MediaView mediaView = fbAdView.findViewById(R.id.media_view);
            TextView fbTextAction = fbAdView.findViewById(R.id.tv_action);
            fbTextAction.setText(fbNativeAd.getAdCallToAction());

            // Both the whole layout and the action text are clickable. The icon argument to
            // registerViewForInteraction is null.
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(fbAdView);
            clickableViews.add(fbTextAction);
            fbNativeAd.registerViewForInteraction(fbAdView, mediaView, (ImageView) null, clickableViews);

            activity.setNativeAdView(fbAdView, fbNativeAd);
            if (parent != null) {
                parent.addView(fbAdView);
            }
            if (advertising instanceof MoPubAdvertising) {
                ((MoPubAdvertising) advertising).appsflyerTrack(activity, Advertising.FACEBOOK_NATIVE_EVENT);
            }
        }
    }

    /**
     * Builds "headline - rating" and then appends two placeholder characters that an image span
     * draws as a 14x13 dp star. Example: "Game" with 4.5 gives "Game - 4.5##", with the ## drawn
     * as the star. A null rating returns only the headline.
     */
    public static CharSequence getHeadline(Context context, String headline, Double starRating) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(headline);
        if (starRating != null) {
            ssb.append(" - ").append(String.valueOf(starRating));
            SpannableString starText = new SpannableString("##");
            SizedImageSpan imgSpan = new SizedImageSpan(context, R.drawable.ad_star);
            imgSpan.setWidth(UiUtil.dp2px(context, 14));
            imgSpan.setHeight(UiUtil.dp2px(context, 13));
            // The span covers both placeholder characters, 0 to 2, so neither is drawn as text.
            starText.setSpan(imgSpan, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ssb.append(starText);
        }
        return ssb;
    }
}
