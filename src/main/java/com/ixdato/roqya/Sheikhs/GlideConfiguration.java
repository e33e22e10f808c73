/*
 * Glide module that sets bitmap decoding to prefer ARGB_8888, 32 bits per pixel with alpha;
 * registerComponents is empty, so it adds no loaders or other components.
 */
package com.ixdato.roqya.Sheikhs;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }

}
