// Stand-in for Glide's GlideModule interface (com.bumptech.glide.module, ProGuard name
// com.bumptech.glide.d.a), whose a(GlideBuilder) applies options to the builder.
// GlideConfiguration implements it; nothing here needs the platform.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {

	void a(GlideBuilder builder);
}
