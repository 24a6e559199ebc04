package com.mivorio.dev920356.app1063314;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(GlideBuilder builder) {
        // Images are decoded as full 32-bit ARGB_8888.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
