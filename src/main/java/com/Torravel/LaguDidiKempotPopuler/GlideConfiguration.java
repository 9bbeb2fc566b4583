/*
 * Sets Glide to decode images as ARGB_8888 by writing the builder's decodeFormat field in its only
 * callback.
 */
package com.Torravel.LaguDidiKempotPopuler;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
