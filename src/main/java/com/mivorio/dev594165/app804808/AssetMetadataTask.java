package com.mivorio.dev594165.app804808;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the assets; the handler gets a null key (an asset descriptor
 * has no name) and the info, or null when the file cannot be read.
 */
public class AssetMetadataTask extends MetadataLoader<AssetFileDescriptor> {

	public AssetMetadataTask(MetadataHandler handler) {
		super(handler);
	}

	@Override
	protected String keyOf(AssetFileDescriptor descriptor) {
		return null;
	}

	@Override
	protected TrackInfo load(AssetFileDescriptor descriptor) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
			try {
				descriptor.close();
			} catch (IOException e) {
				// the descriptor is not used again
			}
		}
	}

	/**
	 * Title, artist, album, year and bitrate as the retriever gives them; TrackInfo.empty() when the
	 * file has none of the four tags, as nothing is known about it then.
	 */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.songTitle = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		info.artist = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
		info.album = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
		info.year = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		if ((info.songTitle + info.artist + info.album + info.year).isEmpty()) {
			return TrackInfo.empty();
		}
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (bitrate != null) {
			info.bitrate = Integer.parseInt(bitrate) / 1000;
		}
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// nothing is left to free
		}
	}

	private static String text(String value) {
		return value != null ? value : "";
	}
}
