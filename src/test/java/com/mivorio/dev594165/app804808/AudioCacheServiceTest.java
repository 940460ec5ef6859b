/*
 * Tests AudioCacheService under Robolectric. Each test sends it action intents or calls its
 * methods, then uses runStarted to run by hand the services it starts: FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Assertions check item states, files
 * under the app's files directory, the order of the local broadcasts collected in received, and
 * how many requests reached the LocalHttp server. Setup clears the static cache-map registry and
 * the LocalBroadcastManager singleton, so each test sees only its own maps and broadcasts. A
 * command only queues work, so runStarted or waitFor must follow before its results are checked.
 */
package com.mivorio.dev594165.app804808;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of extra keys; B is the prefix of the service's broadcast actions, which received
	 * strips off.
	 */
	static final String X = "com.mivorio.dev594165.app804808.extra.";
	static final String B = "com.mivorio.dev594165.app804808.AudioCache.broadcast.";
	static final String SHARED = "audio_cache.dat";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Short action names of every broadcast caught, in delivery order, so tests can assert exact
	 * sequences.
	 */
	private final List<String> received = new ArrayList<>();
	private LocalHttp http;

	@Before
	public void listen() throws IOException {
		// Serves /a.mp3 as audio/mpeg with the body "audio a"; its requests list lets tests count
		// real fetches.
		http = new LocalHttp(0).serve("/a.mp3", "audio/mpeg", "audio a");
		// the registry is static, so it outlives a test as it outlives a service
		for (String name : new String[] {SHARED, "other.dat", "Audio323293_cache.dat"}) {
			// Registering null under each file name the tests use drops any map a previous test
			// left behind.
			AudioCacheService.registerCacheMap(name, null);
		}
		// LocalBroadcastManager is a static singleton: a fresh one keeps earlier tests' receivers away
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
			filter.addAction(B + a);
		}
		// A filter matches only if it lists every category the intent carries, so adding
		// CATEGORY_DEFAULT lets broadcasts with that category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction().substring(B.length()));
			}
		}, filter);
	}

	@After
	public void stop() {
		http.close();
	}

	/**
	 * Builds and creates a new service (onCreate runs) without starting it; tests then feed it
	 * commands directly.
	 */
	private static AudioCacheService service() {
		return Robolectric.buildService(AudioCacheService.class).create().get();
	}

	private Intent command(String action, String uri) {
		return new Intent("com.mivorio.dev594165.app804808.AudioCache.action." + action).putExtra(X + "FROM_URI", uri);
	}

	/** Runs, as Android would, the services started so far (FileDownloader and the cache file services); returns their names. */
	@SuppressWarnings("unchecked")
	private List<String> runStarted() throws Exception {
		List<String> names = new ArrayList<>();
		// onHandleIntent is protected, so it is reached by reflection; invoking IntentService's
		// declaration dispatches to each subclass's override and runs it on the test thread.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		// Keeps taking started intents until none is left, so services started by the ones being
		// run are also run, in start order.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			// Started intents must name their component explicitly, since the service class is
			// rebuilt from it.
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
			handle.invoke(Robolectric.buildService(type, i).create().get(), i);
			// Idling after each service delivers the broadcasts it posted before the next one
			// runs.
			shadowOf(Looper.getMainLooper()).idle();
			names.add(type.getSimpleName());
		}
		return names;
	}

	/**
	 * Polls up to 500 times, about 5 seconds with the 10 ms sleeps, idling the main looper each
	 * round for work finished elsewhere; the final assertion fails the test on timeout.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int n = 0; !done.getAsBoolean() && n < 500; n++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void downloadIsFetchedIntoTheCacheAndAutoplayedThenServedFromTheCache() throws Exception {
		String uri = http.url("/a.mp3");
		AudioCacheService cache = service();
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);

		// The first download carries an autoplay flag and a PendingIntent; the item stays QUEUED
		// until the started FileDownloader is run.
		cache.onStartCommand(command("DOWNLOAD", uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay), 0, 1);
		assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(uri).state);
		assertEquals(List.of("FileDownloader"), runStarted());

		CacheItem item = cache.getItem(uri);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.downloaded && cache.isCached(uri));
		File file = new File(cache.getFilePath(uri));
		// Downloads land in an audio_cache folder under the app's files directory.
		assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
		assertEquals("audio a", new String(Files.readAllBytes(file.toPath())));
		assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), received);
		// The autoplay PendingIntent is fired once the download completes.
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// A second download of the same URI is answered from the cache: no service starts, the
		// state becomes READY and the server still saw one request.
		cache.onStartCommand(command("DOWNLOAD", uri), 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ALREADY_IN_CACHE", received.get(2));
		assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(1, http.requests.size());
		assertTrue(shadowOf(cache).isForegroundStopped()); // nothing to download, no notification
	}

	@Test
	public void forcedDownloadGoesToANewFileAndDeletesTheOldOne() throws Exception {
		String uri = http.url("/a.mp3");
		AudioCacheService cache = service();
		cache.downloadFile(uri);
		runStarted();
		File old = new File(cache.getFilePath(uri));

		// With the second argument true, the old file is deleted first; DELETED arrives
		// asynchronously, so the test waits for it before running the new download.
		cache.startDownload(uri, true, false, null);
		waitFor(() -> received.contains("DELETED"));
		runStarted();

		assertFalse(old.exists());
		assertNotEquals(old.getPath(), cache.getFilePath(uri));
		assertTrue(new File(cache.getFilePath(uri)).exists());
		// One request for each download.
		assertEquals(2, http.requests.size());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String uri = http.url("/a.mp3");
		AudioCacheService cache = service();
		cache.downloadFile(uri);
		runStarted();
		File file = new File(cache.getFilePath(uri));
		assertTrue(file.exists());

		// DELETE removes the file but keeps the entry, now READY and no longer cached.
		cache.onStartCommand(command("DELETE", uri), 0, 2);
		waitFor(() -> received.contains("DELETED"));

		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));
		assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
	}

	@Test
	public void savedCacheIsLoadedBackByANewServiceInstance() throws Exception {
		String uri = http.url("/a.mp3");
		AudioCacheService first = service();
		first.downloadFile(uri);
		runStarted();
		first.updateProgress(uri, 4000);

		Intent saveIfChanged = new Intent("com.mivorio.dev594165.app804808.AudioCache.action.SAVE_CACHE")
				.putExtra(X + "FILENAME", SHARED).putExtra(X + "ONLY_IF_CHANGED", true);
		first.onStartCommand(saveIfChanged, 0, 2);
		// The 5 ms pause separates the save request in time from the update that follows.
		Thread.sleep(5);
		first.updateProgress(uri, 5000); // a change while the save runs
		assertEquals(List.of("AudioCacheSaver"), runStarted());
		assertTrue(received.contains("SAVED"));
		// This second ONLY_IF_CHANGED request is still expected to start a saver, which is how the
		// 5000 update reaches the file.
		first.onStartCommand(saveIfChanged, 0, 3);
		assertEquals(List.of("AudioCacheSaver"), runStarted());
		String path = first.getFilePath(uri);
		// Destroying the first instance and clearing its registry entry forces the second instance
		// to read the file rather than reuse the map in memory.
		first.onDestroy();
		AudioCacheService.registerCacheMap(SHARED, null);

		AudioCacheService second = service();
		second.onStartCommand(new Intent("com.mivorio.dev594165.app804808.AudioCache.action.LOAD_CACHE")
				.putExtra(X + "FILENAME", SHARED), 0, 1);
		assertEquals(List.of("AudioCacheLoader"), runStarted());
		// The loader registers the map under the file name; selectFile then makes that registered
		// map the instance's current one.
		assertTrue(AudioCacheService.getCacheMap(SHARED).isCached(uri));
		second.selectFile(SHARED);

		assertTrue(second.isCached(uri));
		assertEquals(path, second.getFilePath(uri));
		assertEquals(5000, second.getItem(uri).progress);
		assertEquals(CacheItem.CacheState.DOWNLOADED, second.getItem(uri).state);
	}

	@Test
	public void mergeAndDeleteMovesAPerScreenCacheIntoTheSelectedFile() throws Exception {
		// A per-screen cache written with AudioCacheSaver.write: one entry marked downloaded, at a
		// path that need not exist.
		AudioCacheMap perScreen = new AudioCacheMap(null);
		perScreen.setPath("http://127.0.0.1/old.mp3", "/old.mp3");
		perScreen.setDownloaded("http://127.0.0.1/old.mp3", true);
		AudioCacheSaver.write(app, "Audio323293_cache.dat", perScreen);
		File perScreenFile = app.getFileStreamPath("Audio323293_cache.dat");
		AudioCacheService cache = service();

		// Selecting SHARED starts a loader that fails, since that file was never written, giving
		// the ERROR seen below.
		cache.selectFile(SHARED);
		cache.updateProgress("http://127.0.0.1/new.mp3", 1000);
		// Merging starts a second loader for the per-screen file (LOADED), adds its entries to the
		// selected map alongside new.mp3, and deletes the file asynchronously.
		cache.mergeAndDelete("Audio323293_cache.dat");
		assertEquals(List.of("AudioCacheLoader", "AudioCacheLoader"), runStarted());
		waitFor(() -> !perScreenFile.exists());

		assertTrue(cache.isCached("http://127.0.0.1/old.mp3"));
		assertTrue(cache.hasEntry("http://127.0.0.1/new.mp3"));
		assertTrue(AudioCacheService.getCacheMap(SHARED).isCached("http://127.0.0.1/old.mp3"));
		assertNull(AudioCacheService.getCacheMap("Audio323293_cache.dat"));
		assertEquals(List.of("ERROR", "LOADED"), received); // the shared file did not exist yet
		// With the file and its registry entry gone, a second merge starts nothing.
		cache.mergeAndDelete("Audio323293_cache.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadFinishedAfterASwitchIsRecordedInItsOwnFileByTheUpdater() throws Exception {
		String uri = http.url("/a.mp3");
		AudioCacheService cache = service();
		// SHARED is selected and loaded first, so it is the current map when the download starts.
		cache.selectFile(SHARED);
		runStarted();
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		cache.startDownload(uri, false, true, autoplay);

		// Switching to other.dat before the download runs: the queued runs then save SHARED, load
		// other.dat, and let the updater record the finished download.
		cache.selectFile("other.dat");
		assertEquals(List.of("FileDownloader", "AudioCacheSaver", "AudioCacheLoader", "AudioCacheUpdater", "AudioCacheSaver"),
				runStarted()); // the last one saves other.dat once no download is left

		// The finished download is absent from the current map but cached in the registered SHARED
		// map, and written to its file as a tab-separated line of URI, state and downloaded flag.
		assertFalse(cache.hasEntry(uri));
		assertTrue(AudioCacheService.getCacheMap(SHARED).isCached(uri));
		assertTrue(new String(Files.readAllBytes(app.getFileStreamPath(SHARED).toPath())).contains(uri + "\tDOWNLOADED\ttrue"));
		assertTrue(received.contains("DOWNLOADED"));
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}
}
