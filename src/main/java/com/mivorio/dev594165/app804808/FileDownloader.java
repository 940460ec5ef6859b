/*
 * An IntentService that downloads one URL per queued intent into a file and reports each stage
 * through local broadcasts that carry the caller's extras. onHandleIntent reads the request on the
 * worker thread, and downloadFile holds a Wi-Fi lock while HttpDownloader writes the data. The
 * inner ProgressReporter turns progress callbacks into PROGRESS broadcasts. Cancel intents are
 * handled on the main thread in onStartCommand, which sets the cancel flags that the worker reads.
 * onCreate must run before any broadcast, because it sets broadcastManager.
 */
package com.mivorio.dev594165.app804808;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Written by the worker thread and read by onStartCommand on the main thread, so they are
	 * volatile; a cancel request is matched against fromUri and timestamp.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	/**
	 * Replaced for each download, so a cancel reaches only the reporter of the current one.
	 */
	ProgressReporter progressReporter;
	LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Downloads {@code url} to {@code dstPath}
	 * 
	 * @param dstPath
	 *            destination file or path
	 * @return the destination file, or null on failure
	 */
	private File downloadFile(String url, String dstPath, String acceptHeader,
			Collection<String> unacceptableMimeTypes, boolean overwrite,
			Intent originalIntent) {
		// A missing URL or path returns null without sending any broadcast.
		if (url == null || dstPath == null) {
			return null;
		}

		File dstFile = new File(dstPath);
		// When the destination is a directory, the file name is guessed from the URL; if no name
		// can be found, the IllegalArgumentException is not caught in this method.
		if (dstFile.isDirectory()) {
			String fileName = URLUtil.guessFileName(url, null, null);
			if (fileName == null) {
				throw new IllegalArgumentException(
						getString(R.string.unable_to_determine_filename));
			}
			dstFile = new File(dstFile, fileName);
		}

		// With overwrite off, an existing file counts as done, and no DOWNLOADING broadcast is
		// sent.
		if (!overwrite && dstFile.exists()) {
			// file exists and overwrite is set to false
			return dstFile;
		}

		// acquiring wifi lock
		WifiManager wm = (WifiManager) getApplicationContext()
				.getSystemService(WIFI_SERVICE);
		WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
				"Mivorio-FileDownloader");
		try {
			// try using the WIFI
			if (lock != null) {
				// Without reference counting, one release frees the lock however often it was
				// acquired.
				lock.setReferenceCounted(false);
				try {
					lock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			final String filePath = dstFile.getAbsolutePath();

			// broadcast that the download is starting
			{
				Intent i = new Intent();
				i.setAction("com.mivorio.dev594165.app804808.FileDownloader.broadcast.DOWNLOADING");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					i.putExtras(originalIntent.getExtras());
				}
				i.putExtra("com.mivorio.dev594165.app804808.extra.FROM_URI",
						url);
				i.putExtra("com.mivorio.dev594165.app804808.extra.TO_PATH",
						filePath);
				broadcastManager.sendBroadcast(i);
			}

			// The reporter gets a copy of the request intent, so its PROGRESS broadcasts carry the
			// same extras.
			progressReporter = new ProgressReporter(url, new Intent(
					originalIntent));
			HttpDownloader.download(url, dstFile, acceptHeader, unacceptableMimeTypes,
					progressReporter);
		} catch (IOException e) {
			e.printStackTrace();

			broadcastError(url, e.getMessage(), originalIntent);
			return null;
		} finally {
			// The lock is released on every exit path, including the early return on error.
			if (lock != null && lock.isHeld()) {
				lock.release();
			}
		}

		return dstFile;
	}

	private final class ProgressReporter implements HttpDownloader.ProgressListener {
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;
		/**
		 * Set from the main thread by onStartCommand or onDestroy while the worker thread reads it
		 * in onProgress.
		 */
		volatile boolean cancelled;

		ProgressReporter(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final void setTotalBytes(long total) {
			this.totalBytes = total;
		}

		@Override
		public final int getProgressStep() {
			// The step is 5% of the total, but at least 2 MiB; for example, a total of 100 MiB
			// gives a 5 MiB step, 10 MiB gives 0.5 MiB, so 2 MiB is used, and an unknown total of
			// 0 also gives 2 MiB.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024); // 5%, at least 2MB
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				FileDownloader.this.broadcastProgress(fromUri, progressBytes,
						totalBytes, originalIntent);
			}

			// The cancel flag is returned to the caller, and no progress is broadcast once it is
			// set.
			return cancelled;
		}
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev594165.app804808.FileDownloader.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			i.putExtras(originalIntent);
		}
		i.putExtra("com.mivorio.dev594165.app804808.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(String fromUri, String errorMessage,
			Intent originalIntent) {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev594165.app804808.FileDownloader.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			i.putExtras(originalIntent);
		}
		i.putExtra("com.mivorio.dev594165.app804808.extra.FROM_URI", fromUri);
		i.putExtra("com.mivorio.dev594165.app804808.extra.ERROR_MESSAGE",
				errorMessage);
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Setting both flags lets a download that is still running see the cancel at its next
		// progress callback.
		cancelled = true;
		if (progressReporter != null) {
			progressReporter.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; its turn in the queue does nothing.
		if ("com.mivorio.dev594165.app804808.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		fromUri = intent.getStringExtra("com.mivorio.dev594165.app804808.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev594165.app804808.extra.TIMESTAMP", 0);
		String toPath = intent
				.getStringExtra("com.mivorio.dev594165.app804808.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev594165.app804808.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev594165.app804808.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev594165.app804808.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null) {
			// handling error
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// The cancel check comes before the result check, so a cancelled run reports CANCELLED
		// even if a file was returned.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}
		if (file != null) {
			broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
		}
	}

	private void broadcastDownloaded(String fromUri, String toPath,
			Intent originalIntent) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev594165.app804808.FileDownloader.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			i.putExtras(originalIntent.getExtras());
		}
		i.putExtra("com.mivorio.dev594165.app804808.extra.FROM_URI", fromUri);
		i.putExtra("com.mivorio.dev594165.app804808.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastProgress(String fromUri, long progressBytes,
			long totalBytes, Intent originalIntent) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev594165.app804808.FileDownloader.broadcast.PROGRESS");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			i.putExtras(originalIntent.getExtras());
		}
		i.putExtra("com.mivorio.dev594165.app804808.extra.FROM_URI", fromUri);
		i.putExtra("com.mivorio.dev594165.app804808.extra.PROGRESS_BYTES",
				progressBytes);
		i.putExtra("com.mivorio.dev594165.app804808.extra.TOTAL_BYTES",
				totalBytes);
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action
					.equals("com.mivorio.dev594165.app804808.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.mivorio.dev594165.app804808.extra.FROM_URI");
				long ts = intent.getLongExtra("com.mivorio.dev594165.app804808.extra.TIMESTAMP", 0);
				// A zero timestamp on either side always matches; otherwise the cancel must not be
				// older than the running request, so for a running timestamp of 100, a cancel with
				// 90 is ignored and one with 120 applies.
				boolean responsible = ts == 0 || timestamp == 0 || ts >= timestamp;
				// A cancel with no FROM_URI stops whatever is running, while one with a URI must
				// equal the current URI.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && responsible)) {
					cancelled = true;
					if (progressReporter != null) {
						progressReporter.cancelled = true;
					}
					// CANCELLED is broadcast at once from the main thread, and the worker may
					// broadcast it again when downloadFile returns.
					broadcastCancelled(this.fromUri, intent);
						stopSelf();
				}
			}
		}
		
		// The cancel intent still goes to the superclass, so it is queued like any other intent
		// (onHandleIntent skips it).
		return super.onStartCommand(intent, flags, startId);
	}

}
