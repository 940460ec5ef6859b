package com.mivorio.dev594165.app804808;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads the cache file named by EXTRA_FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService under that name and then answers LOADED; FILE_NOT_FOUND or ERROR otherwise.
 * Every answer carries the file name and EXTRA_MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/** Reads the cache file filename in the app's files dir into a new map. */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try (Reader in = new InputStreamReader(new FileInputStream(context.getFileStreamPath(filename)), "UTF-8")) {
			map.read(in);
		}
		return map;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result = "ERROR";
		File file = getFileStreamPath(filename);
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				AudioCacheService.registerCacheMap(filename, read(this, filename));
				result = "LOADED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent i = new Intent("com.mivorio.dev594165.app804808.AudioCacheLoader.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		i.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
				intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
