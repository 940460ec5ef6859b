package com.mivorio.dev594165.app804808;

import android.os.AsyncTask;

/**
 * Base of the metadata tasks: looks a track up in the background and hands the result, with the
 * key it was asked for, to the MetadataHandler. A cancelled task reports nothing.
 */
public abstract class MetadataLoader<P> extends AsyncTask<P, Void, TrackInfo> {

	private final MetadataHandler handler;
	private String key;

	protected MetadataLoader(MetadataHandler handler) {
		this.handler = handler;
	}

	@SafeVarargs
	@Override
	protected final TrackInfo doInBackground(P... params) {
		key = keyOf(params[0]);
		return load(params[0]);
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		handler.setInfo(key, info);
	}

	/** The key given to the handler for this parameter. */
	protected abstract String keyOf(P param);

	/** Runs in the background; null when the lookup fails. */
	protected abstract TrackInfo load(P param);
}
