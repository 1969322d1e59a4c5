// Stand-in for Glide's GlideBuilder (com.bumptech.glide), with the decode format under its
// ProGuard name g. The app loads no images through Glide; the builder only carries the setting
// GlideConfiguration makes.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {

	/** Decode format. */
	public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
