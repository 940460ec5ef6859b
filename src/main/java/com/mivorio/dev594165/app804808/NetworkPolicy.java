package com.mivorio.dev594165.app804808;

/**
 * The gates the cache consults before network and file work. The app has no setting that limits
 * downloads or the use of cached files, so every gate is open.
 */
public final class NetworkPolicy {

	private NetworkPolicy() {
	}

	/** Downloads may be queued (AudioCacheService). */
	public static boolean isAllowed() {
		return true;
	}

	/** Downloaded files may be used; when false the screens count every cached file as missing. */
	public static boolean isCachingAllowed() {
		return true;
	}

	/** Queued downloads may be started again by the screens. */
	public static boolean isDownloadAllowed() {
		return true;
	}
}
