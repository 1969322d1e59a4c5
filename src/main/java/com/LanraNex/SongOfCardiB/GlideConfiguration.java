/*
 * Configures Glide to prefer decoding images as 32-bit ARGB_8888 bitmaps and registers no custom
 * components.
 */
package com.LanraNex.SongOfCardiB;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Prefer ARGB_8888 when decoding (more memory)
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default loaders and decoders.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
