package com.mivorio.dev594165.app804808;

import java.util.Locale;

/** Formats a time in milliseconds as minutes and seconds. */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** m:ss, e.g. 0 gives "0:00" and 61500 gives "1:01"; minutes are not wrapped into hours. */
	public static String format(int millis) {
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
