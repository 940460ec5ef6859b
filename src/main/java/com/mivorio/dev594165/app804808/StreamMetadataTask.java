package com.mivorio.dev594165.app804808;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file by its URL; the handler gets the URL and the info, or null. */
public class StreamMetadataTask extends MetadataLoader<String> {

	public StreamMetadataTask(MetadataHandler handler) {
		super(handler);
	}

	@Override
	protected String keyOf(String url) {
		return url;
	}

	@Override
	protected TrackInfo load(String url) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(url, new HashMap<String, String>());
			return AssetMetadataTask.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			AssetMetadataTask.release(retriever);
		}
	}
}
