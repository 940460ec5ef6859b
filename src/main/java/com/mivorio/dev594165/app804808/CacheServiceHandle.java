package com.mivorio.dev594165.app804808;

/** What the screens hold of the bound cache service (AudioCacheService). */
public interface CacheServiceHandle {

	/** Told of every change to a cache entry, keyed by the track's URI. */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}
}
