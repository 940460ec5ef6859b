package com.mivorio.dev594165.app804808;

/**
 * What a metadata task found for a track: a live stream's SHOUTcast statistics, or the tags of a
 * file. The shared empty() instance stands for "nothing known" and is compared by identity.
 */
public class TrackInfo {

	private static final TrackInfo EMPTY = new TrackInfo();

	/** Stream status, 0 = offline. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** kbit/s. */
	public int bitrate;
	public String artist = "";
	public String album = "";
	public String year = "";
	String songTitle = "";

	public static TrackInfo empty() {
		return EMPTY;
	}

	/** The song now on the stream, or the file's title tag; never null. */
	public String getSongTitle() {
		return songTitle;
	}
}
