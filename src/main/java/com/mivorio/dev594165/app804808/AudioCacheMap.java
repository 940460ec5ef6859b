package com.mivorio.dev594165.app804808;

import android.app.ActivityThread;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's index: one CacheItem per track URI. AudioCacheSaver writes it to its cache
 * file in the app's files dir and AudioCacheLoader reads it back, one entry a line:
 * key, state, downloaded, progress and file path, separated by tabs.
 */
public class AudioCacheMap {

	/** Told when a file this map let go of has been deleted, or could not be. */
	public interface DeleteListener {
		void onFileDeleted(String cacheKey, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** Told of every change to an entry. */
	public CacheServiceHandle.StatusListener statusListener;
	public DeleteListener deleteListener;

	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** The other map's entries replace this map's entries under the same keys. */
	public void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> e : other.entries()) {
			CacheItem copy = new CacheItem();
			copy.state = e.getValue().state;
			copy.downloaded = e.getValue().downloaded;
			copy.progress = e.getValue().progress;
			copy.fileName = e.getValue().fileName;
			synchronized (this) {
				items.put(e.getKey(), copy);
			}
			changed(e.getKey(), copy);
		}
	}

	public synchronized void setProgress(String key, int value) {
		CacheItem item = item(key);
		if (item.progress != value) {
			item.progress = value;
			changed(key, item);
		}
	}

	public synchronized void setState(String key, CacheItem.CacheState state) {
		CacheItem item = item(key);
		if (item.state != state) {
			item.state = state;
			changed(key, item);
		}
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		CacheItem item = item(key);
		if (item.downloaded != downloaded) {
			item.downloaded = downloaded;
			changed(key, item);
		}
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/** The entry's file is complete; whether it is still on disk is for the caller to check. */
	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	/** The entry's file path, "" when it has none. */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return item != null && item.fileName != null ? item.fileName : "";
	}

	/** A file the entry no longer points to is deleted, and deleteListener is told the outcome. */
	public synchronized void setPath(final String key, String path) {
		CacheItem item = item(key);
		final String old = item.fileName;
		if (path.equals(old)) {
			return;
		}
		item.fileName = path;
		changed(key, item);
		if (old != null && old.length() > 0 && new File(old).exists()) {
			new FileDeleteTask(success -> {
				if (deleteListener != null) {
					deleteListener.onFileDeleted(key, old, success);
				}
			}).execute(old);
		}
	}

	/**
	 * A path in getDirectory() where no file is yet, named after the URI, so a download never
	 * lands on an older file.
	 */
	public String createPath(String key) {
		String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
		File file = new File(getDirectory(), name);
		for (int i = 1; file.exists(); i++) {
			file = new File(getDirectory(), i + "_" + name);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Downloads go to audio_cache in the app's files dir. The map is made without a Context (by
	 * AudioCacheService's field initialiser), so the app comes from ActivityThread.
	 */
	public String getDirectory() {
		return new File(ActivityThread.currentApplication().getFilesDir(), "audio_cache").getAbsolutePath();
	}

	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/** The live entry, or CacheItem.empty() for an unknown key. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	synchronized void write(Writer out) throws IOException {
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.write(e.getKey() + "\t" + item.state.name() + "\t" + item.downloaded + "\t" + item.progress
					+ "\t" + (item.fileName != null ? item.fileName : "") + "\n");
		}
	}

	synchronized void read(Reader in) throws IOException {
		BufferedReader reader = new BufferedReader(in);
		String line;
		while ((line = reader.readLine()) != null) {
			String[] f = line.split("\t", -1);
			try {
				if (f.length != 5) {
					throw new IllegalArgumentException(line);
				}
				CacheItem item = new CacheItem();
				item.state = CacheItem.CacheState.valueOf(f[1]);
				item.downloaded = Boolean.parseBoolean(f[2]);
				item.progress = Integer.parseInt(f[3]);
				item.fileName = f[4].length() > 0 ? f[4] : null;
				items.put(f[0], item);
			} catch (IllegalArgumentException e) {
				throw new IOException("Bad cache entry: " + line, e);
			}
		}
	}

	private synchronized List<Map.Entry<String, CacheItem>> entries() {
		return new ArrayList<>(items.entrySet());
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void changed(String key, CacheItem item) {
		if (statusListener != null) {
			statusListener.onStatusChanged(key, item.state);
		}
	}
}
