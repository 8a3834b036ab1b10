package com.priteren.titanicringtonesoffline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public void a(f_2 builder) {
        // ARGB_8888 decoding uses more memory per pixel than lower-depth formats, in exchange for
        // full colour quality.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
