package com.mivorio.dev594165.app804808;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not AudioCacheService's current one: the map registered under that name, else the one
 * read from the file, gets the entry and is written out. Answers SAVED or ERROR with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them). Started with startForegroundService,
 * so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev594165.app804808.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev594165.app804808.extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				map = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename) : new AudioCacheMap(null);
				AudioCacheService.registerCacheMap(filename, map);
			}
			map.setPath(key, intent.getStringExtra("com.mivorio.dev594165.app804808.extra.PATH"));
			map.setDownloaded(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent i = new Intent("com.mivorio.dev594165.app804808.AudioCacheUpdater.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
