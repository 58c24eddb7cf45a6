/*
 * Glide module hook whose applyOptions leaves the GlideBuilder untouched, so Glide keeps its
 * default options.
 */
package vip.luckfun.fortune;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.module.GlideModule;

public class GlideConfigs extends AppGlideModule implements GlideModule {


    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    }
}
