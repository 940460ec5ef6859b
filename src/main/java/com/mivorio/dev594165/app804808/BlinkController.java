package com.mivorio.dev594165.app804808;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
public class BlinkController {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop;

	public BlinkController(final Runnable tick) {
		loop = new Runnable() {
			@Override
			public void run() {
				tick.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	/** Starts ticking; a second start does not add a second loop. */
	public void start() {
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL_MS);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}
