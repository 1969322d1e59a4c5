package com.LanraNex.SongOfCardiB;

/**
 * The styleable arrays the custom views read.
 */
final class Attrs {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
