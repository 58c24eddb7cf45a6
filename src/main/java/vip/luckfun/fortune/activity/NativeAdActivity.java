/*
 * Shows the app's currently loaded native ad in a full-screen activity. It reads the shared
 * Advertising object from the AppActivity singleton and unwraps the MoPub NativeAd it holds to a
 * Google UnifiedNativeAd. It then fills each asset view and registers it with the
 * UnifiedNativeAdView. If any step finds nothing, the activity finishes at once. onDestroy
 * destroys the ad view and asks the provider to destroy its native ad.
 */
package vip.luckfun.fortune.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.List;

import vip.luckfun.fortune.AppActivity;
import vip.luckfun.fortune.R;
import vip.luckfun.fortune.advertising.Advertising;
import vip.luckfun.fortune.advertising.MoPubAdvertising;
import vip.luckfun.fortune.utils.UiUtil;

public class NativeAdActivity extends AppCompatActivity {

    /**
     * Assigned only after every check in onCreate passes, so it stays null when the activity
     * finishes early, which is why onDestroy tests it.
     */
    private UnifiedNativeAdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_ad);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Closing goes through finish(), so onDestroy still runs and releases the ad.
        findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        AppActivity app = AppActivity.getInstance();
        // Each early exit calls finish() and then returns, so no view is touched when the app, the
        // provider or the ad is missing.
        if (app == null || app.isDestroyed()) {
            finish();
            return;
        }
        Advertising advertising = app.getAdvertising();
        if (advertising == null) {
            finish();
            return;
        }
        // getNativeAd() holds a MoPub NativeAd; the AdMob ad inside it is unwrapped as NativeBanner does.
        com.mopub.nativeads.NativeAd mopubAd = (com.mopub.nativeads.NativeAd) advertising.getNativeAd();
        // A null MoPub ad short-circuits to null, and a null result from the unwrap ends the
        // activity the same way.
        UnifiedNativeAd nativeAd = mopubAd == null ? null : MoPubAdvertising.findUnifiedNativeAdFromBase(mopubAd.getBaseNativeAd());
        if (nativeAd == null) {
            finish();
            return;
        }
        adView = findViewById(R.id.ad_view);

        // Set the secondary views.
        TextView bodyView = findViewById(R.id.tv_body);
        // Each asset is set on its view and then registered with adView.
        bodyView.setText(nativeAd.getBody());
        adView.setBodyView(bodyView);

        TextView headlineView = findViewById(R.id.tv_headline);
        headlineView.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headlineView);

        ImageView iconView = findViewById(R.id.img_icon);
        NativeAd.Image icon = nativeAd.getIcon();
        // A ready drawable is preferred over a URI. Both are loaded by Glide with 5 dp rounded
        // corners. With neither, the icon view keeps its layout content but is still registered.
        if (icon != null) {
            if (icon.getDrawable() != null) {
                Glide.with(NativeAdActivity.this).load(icon.getDrawable()).transform(new RoundedCorners(UiUtil.dp2px(NativeAdActivity.this, 5))).into(iconView);
            } else if (icon.getUri() != null) {
                Glide.with(NativeAdActivity.this).load(icon.getUri()).transform(new RoundedCorners(UiUtil.dp2px(NativeAdActivity.this, 5))).into(iconView);
            }
        }
        adView.setIconView(iconView);

        // These stay 0 unless the first image has a drawable. The URI case and the no-image case
        // fall back to the default ratio.
        int width = 0, height = 0;
        ImageView imageView = findViewById(R.id.img_image);
        List<NativeAd.Image> images = nativeAd.getImages();
        if (images != null && images.size() > 0) {
            NativeAd.Image image = images.get(0);
            if (image != null) {
                if (image.getDrawable() != null) {
                    imageView.setImageDrawable(image.getDrawable());
                    width = image.getDrawable().getIntrinsicWidth();
                    height = image.getDrawable().getIntrinsicHeight();
                } else if (image.getUri() != null) {
                    imageView.setImageURI(image.getUri());
                }
            }
        }
        setViewWHByScreenWidth(imageView, width, height);
        adView.setImageView(imageView);

        TextView actionView = findViewById(R.id.tv_action);
        actionView.setText(nativeAd.getCallToAction());
        adView.setCallToActionView(actionView);

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);
    }

    /**
     * The ad view is destroyed first. The provider's native ad is released only while the app
     * activity is still alive.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
        AppActivity app = AppActivity.getInstance();
        if (app == null || app.isDestroyed()) {
            return;
        }
        Advertising advertising = app.getAdvertising();
        if (advertising != null) {
            advertising.destroyNativeAd();
        }
    }

    /**
     * Makes the view as wide as the screen and keeps the image's aspect ratio. Example: on a 1080
     * px screen a 600x300 image gives a height of 300*1080/600 = 540. With no size known, the
     * height is 942*1080/1800 = 565, since integer division drops the .2.
     */
    private void setViewWHByScreenWidth(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Without layout params there is nothing to resize, so the view is left as is.
        if (params == null) {
            return;
        }
        int w = getResources().getDisplayMetrics().widthPixels;
        params.width = w;
        // Multiplying before dividing keeps integer precision.
        int h = 942 * w / 1800;
        if (width != 0 && height != 0) {
            params.height = height * w / width;
        } else {
            // 默认宽高比 1800:942
            params.height = h;
        }
        view.setLayoutParams(params);
    }
}
