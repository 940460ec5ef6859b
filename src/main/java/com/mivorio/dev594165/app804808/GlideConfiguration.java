package com.mivorio.dev594165.app804808;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a {

	@Override
	public final void a(GlideBuilder builder) {
		// decode bitmaps as ARGB_8888
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
	
}
