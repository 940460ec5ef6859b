package com.mivorio.dev594165.app804808;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the map registered with AudioCacheService under EXTRA_FILENAME to that file in the app's
 * files dir and answers SAVED, or ERROR when there is no such map or the write fails. Started
 * with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
	}

	/** The notification of the cache file writers, on AudioCacheService's channel. */
	static android.app.Notification buildNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	/** Writes map to the cache file filename in the app's files dir. */
	static void write(Context context, String filename, AudioCacheMap map) throws IOException {
		try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, MODE_PRIVATE), "UTF-8")) {
			map.write(out);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				write(this, filename, map);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent i = new Intent("com.mivorio.dev594165.app804808.AudioCacheSaver.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
