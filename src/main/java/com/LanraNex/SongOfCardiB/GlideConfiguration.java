package com.LanraNex.SongOfCardiB;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a {
    /**
     * Only the decode format is changed; every other builder setting keeps its default.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Prefer ARGB_8888 when decoding (more memory)
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
