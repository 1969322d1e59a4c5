// Stand-in for Glide's DecodeFormat (com.bumptech.glide.load): the two formats, for the platform's
// own Bitmap.Config ARGB_8888 and RGB_565.
package com.bumptech.glide.load;

public enum DecodeFormat {
	PREFER_ARGB_8888,
	PREFER_RGB_565
}
