package com.mivorio.dev594165.app804808;

/** One track's entry in the download cache (AudioCacheMap), keyed by the track's URI. */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	/** The file at fileName is complete. */
	public boolean downloaded;
	/** Path of the downloaded file; null until one is assigned. */
	public String fileName;
	/** Saved playback position in milliseconds. */
	int progress;

	/** A fresh entry with nothing cached. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
