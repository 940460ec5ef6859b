package com.mivorio.dev594165.app804808;

/** Receives the tags of a stored track (artist, album, year); null when there are none. */
public interface TrackLoadCallback {

	void onMetadataLoaded(TrackInfo info);
}
