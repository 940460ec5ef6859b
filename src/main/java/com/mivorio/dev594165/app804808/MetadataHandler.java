package com.mivorio.dev594165.app804808;

/** Receives a metadata task's result on the main thread. */
public interface MetadataHandler {

	/**
	 * key is what the task looked up (the URL; null for an asset); info is null when the lookup
	 * failed.
	 */
	void setInfo(String key, TrackInfo info);
}
