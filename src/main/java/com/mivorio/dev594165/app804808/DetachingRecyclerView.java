/*
 * Once removed from its window, this RecyclerView drops its adapter, so the adapter stops being
 * held through the view.
 */
package com.mivorio.dev594165.app804808;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true recycles the existing item views while the adapter is cleared.
		swapAdapter(null, true);
	}
	
	
}
