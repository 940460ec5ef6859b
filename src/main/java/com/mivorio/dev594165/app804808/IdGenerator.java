package com.mivorio.dev594165.app804808;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one. The count starts from the time since
 * boot, so a restarted process does not hand out the codes of PendingIntents an earlier one left.
 */
public final class IdGenerator {

	private static final AtomicInteger last = new AtomicInteger((int) SystemClock.elapsedRealtime());

	private IdGenerator() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
