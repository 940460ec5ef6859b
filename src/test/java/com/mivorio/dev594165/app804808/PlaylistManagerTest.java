/*
 * Tests the per-screen playlist managers by calling onHandleIntent or onStartCommand directly and
 * reading what they report back. They report through local broadcasts, their static status and
 * their static current playlist. setUp registers one receiver for all five broadcasts of the four
 * screens. broadcasts() idles, renders what arrived as "NAME" or "NAME:STATUS" and clears it, so
 * each assertion sees only what the step before it sent. Since current playlists are static per
 * manager class, tests set one with setCurrentPlaylist before an EXPAND, and feeds are served on
 * port 18080, where these expansions fetch them.
 */
package com.mivorio.dev594165.app804808;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The playlist managers run as IntentServices, driven through onHandleIntent and onStartCommand. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Every extra key the managers read or send is this prefix plus a name such as FILENAME,
	 * STATUS or MAX_AGE_MILLISECS.
	 */
	private static final String EXTRA = "com.mivorio.dev594165.app804808.PlaylistManager.extra.";
	/**
	 * Two items, each with an enclosure. The tests expect expansion to replace a screen's feed
	 * entry with these two URLs in feed order.
	 */
	private static final String FEED = "<rss version=\"2.0\"><channel><title>Feed</title>"
			+ "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://127.0.0.1:18080/e1.ogg\" type=\"audio/ogg\"/></item>"
			+ "<item><title>Episode 2</title><description>Second</description><enclosure url=\"http://127.0.0.1:18080/e2.ogg\" type=\"audio/ogg\"/></item>"
			+ "</channel></rss>";

	private Application app;
	/**
	 * The receiver fills this list on the main looper, and broadcasts() drains it.
	 */
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// Four screens times five broadcasts gives 20 actions on a single filter, so one receiver
		// hears every manager.
		for (String screen : new String[] {"Audio323293", "Audio323294", "Audio323295", "Audio323524"}) {
			for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction("com.mivorio.dev594165.app804808." + screen + ".PlaylistManager.broadcast." + broadcast);
			}
		}
		// An intent matches a filter only if the filter lists every category the intent carries,
		// so the default category is added for broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/** The playlist a screen builds before EXPAND: its path and owner, no tracks. */
	private static Playlist template(String screen) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		// For "Audio323295", substring(5) drops "Audio", giving
		// "Audio323295/playlist_804808_594165_323295".
		builder.path = screen + "/playlist_804808_594165_" + screen.substring(5);
		builder.ownerClassName = "com.mivorio.dev594165.app804808." + screen;
		return builder.build();
	}

	/** A screen's playlist as built from its arrays, unexpanded. */
	private static Playlist unexpanded(String screen, int files, int titles, int descriptions, int types) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		builder.path = screen + "/playlist_804808_594165_" + screen.substring(5);
		builder.ownerClassName = "com.mivorio.dev594165.app804808." + screen;
		// fromResources fills the tracks from the four arrays as they stand, with no feed fetched
		// or expanded.
		return builder.fromResources(RuntimeEnvironment.getApplication(), files, titles, descriptions, types).build();
	}

	private static Intent command(String screen, String action, String filename) {
		// The action is the screen's full class name, then ".PlaylistManager.action.", then for
		// example LOAD, SAVE or EXPAND.
		return new Intent("com.mivorio.dev594165.app804808." + screen + ".PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", filename);
	}

	private static Intent expand(String screen, int files, int titles, int descriptions, int types, boolean save) {
		return command(screen, "EXPAND", screen + "_playlist.json").putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
	}

	/** The broadcasts so far as "NAME:STATUS" (STATUS only where one is sent); clears them. */
	private List<String> broadcasts() {
		// LocalBroadcastManager.sendBroadcast delivers on the main looper, so it is idled before
		// the received list is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<>();
		for (Intent intent : received) {
			// The name is what follows the last dot: "...broadcast.PLAYLIST_NOT_LOADED" with
			// STATUS "STALE" becomes "PLAYLIST_NOT_LOADED:STALE".
			String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
			names.add(intent.hasExtra(EXTRA + "STATUS") ? name + ":" + intent.getStringExtra(EXTRA + "STATUS") : name);
		}
		received.clear();
		return names;
	}

	@Test
	public void loadGivesAFreshPlaylistAStaleOneOrNotFound() throws Exception {
		// Audio323295's playlist is saved under Audio323293's file name, and the load below
		// expects it back unchanged and FRESH.
		Playlist saved = unexpanded("Audio323295", R.array.Audio323295_track_files, R.array.Audio323295_track_titles,
				R.array.Audio323295_track_descriptions, R.array.Audio323295_track_types);
		new Playlist.PlaylistFile(saved).save(app, "Audio323293_playlist.json");
		Audio323293_PlaylistManager manager = Robolectric.buildService(Audio323293_PlaylistManager.class).create().get();

		manager.onHandleIntent(Audio323293_PlaylistManager.createLoadIntent(app, "Audio323293_playlist.json"));
		assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
		assertEquals(PlaylistStatus.FRESH, Audio323293_PlaylistManager.getStatus(app));
		assertTrue(saved.isSameAs(Audio323293_PlaylistManager.getCurrentPlaylist()));

		// After 20 ms of sleep the file is at least 20 ms old, which is more than the 10 ms
		// maximum age, so the load reports STALE instead of loading.
		Thread.sleep(20);
		manager.onHandleIntent(command("Audio323293", "LOAD", "Audio323293_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), broadcasts());

		// With the file gone, the load reports NOT_FOUND and leaves the manager neither loading
		// nor expanding.
		app.deleteFile("Audio323293_playlist.json");
		manager.onHandleIntent(command("Audio323293", "LOAD", "Audio323293_playlist.json"));
		assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), broadcasts());
		assertEquals(PlaylistStatus.NOT_FOUND, Audio323293_PlaylistManager.getStatus(app));
		assertFalse(Audio323293_PlaylistManager.isLoadingOrExpanding(app));

		// A file that exists but is not a playlist gives ERROR_LOADING rather than NOT_FOUND.
		try (java.io.OutputStream out = app.openFileOutput("Audio323524_playlist.json", 0)) {
			out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
		}
		Robolectric.buildService(Audio323524_PlaylistManager.class).create().get()
				.onHandleIntent(Audio323524_PlaylistManager.createLoadIntent(app, "Audio323524_playlist.json"));
		assertEquals(List.of("PLAYLIST_NOT_LOADED:ERROR_LOADING"), broadcasts());
	}

	@Test
	public void expandTurnsTheFeedEntryIntoItsEpisodesAndSavesTheResult() throws Exception {
		// The server is closed once the expansion returns, so the assertions after it need no
		// network.
		try (LocalHttp http = new LocalHttp(18080).serve("/Audio323295/feed.xml", "application/rss+xml", FEED)) {
			// EXPAND works on the manager's current playlist, which is why a template is set
			// first; the last part of the next test runs without one.
			Audio323295_PlaylistManager.setCurrentPlaylist(template("Audio323295"));
			Audio323295_PlaylistManager manager = Robolectric.buildService(Audio323295_PlaylistManager.class).create().get();
			manager.onHandleIntent(expand("Audio323295", R.array.Audio323295_track_files, R.array.Audio323295_track_titles,
					R.array.Audio323295_track_descriptions, R.array.Audio323295_track_types, true));
		}
		// With save set to true, expanding is followed by saving, and the two broadcasts arrive in
		// that order.
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		assertEquals(PlaylistStatus.SAVED, Audio323295_PlaylistManager.getStatus(app));
		Playlist expanded = Audio323295_PlaylistManager.getCurrentPlaylist();
		assertEquals("Audio323295", expanded.folder);
		// The non-feed entry stays first, and the feed entry becomes its two enclosure URLs in
		// feed order.
		assertEquals(List.of("chime.ogg", "http://127.0.0.1:18080/e1.ogg", "http://127.0.0.1:18080/e2.ogg"),
				List.of(expanded.getItemUri(0), expanded.getItemUri(1), expanded.getItemUri(2)));
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, "Audio323295_playlist.json");
		// The file written by the save step reads back as the same playlist that is in memory.
		assertTrue(expanded.isSameAs(file.build(app)));
	}

	@Test
	public void saveWritesTheExpandedPlaylistAndExpandWithoutATemplateFails() throws Exception {
		Audio323524_PlaylistManager manager = Robolectric.buildService(Audio323524_PlaylistManager.class).create().get();
		try (LocalHttp http = new LocalHttp(18080).serve("/Audio323524/feed.xml", "application/rss+xml", FEED)) {
			Audio323524_PlaylistManager.setCurrentPlaylist(template("Audio323524"));
			manager.onHandleIntent(expand("Audio323524", R.array.Audio323524_track_files, R.array.Audio323524_track_titles,
					R.array.Audio323524_track_descriptions, R.array.Audio323524_track_types, false));
		}
		// With save set to false, only the expansion is reported and the manager is idle
		// afterwards, which leaves the SAVE below to write the file.
		assertEquals(List.of("PLAYLIST_EXPANDED"), broadcasts());
		assertEquals(3, Audio323524_PlaylistManager.getCurrentPlaylist().size());
		assertFalse(Audio323524_PlaylistManager.isSavingOrExpanding(app));

		manager.onHandleIntent(command("Audio323524", "SAVE", "Audio323524_playlist.json"));
		assertEquals(List.of("PLAYLIST_SAVED"), broadcasts());
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, "Audio323524_playlist.json");
		assertTrue(Audio323524_PlaylistManager.getCurrentPlaylist().isSameAs(file.build(app)));

		// With no current playlist, EXPAND reports ERROR_EXPANDING and the current playlist stays
		// null.
		Audio323524_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(expand("Audio323524", R.array.Audio323524_track_files, R.array.Audio323524_track_titles,
				R.array.Audio323524_track_descriptions, R.array.Audio323524_track_types, true));
		assertEquals(List.of("ERROR:ERROR_EXPANDING"), broadcasts());
		assertNull(Audio323524_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void cancelDuringAnExpansionReportsItAndCancelsTheLoadsAfterIt() throws Exception {
		// The manager is Audio323293's, but it is given Audio323295's template and arrays, so the
		// feed it fetches is Audio323295's.
		Audio323293_PlaylistManager.setCurrentPlaylist(template("Audio323295"));
		Audio323293_PlaylistManager manager = Robolectric.buildService(Audio323293_PlaylistManager.class).create().get();
		// onHandleIntent blocks on a fetch that is never answered, so it runs on its own thread
		// while this thread sends CANCEL.
		Thread worker = new Thread(() -> manager.onHandleIntent(expand("Audio323293", R.array.Audio323295_track_files,
				R.array.Audio323295_track_titles, R.array.Audio323295_track_descriptions, R.array.Audio323295_track_types, true)));
		// The feed server takes the request and never answers, so the expansion is still running.
		try (ServerSocket server = new ServerSocket(18080, 1, InetAddress.getByName("127.0.0.1"))) {
			worker.start();
			try (Socket request = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.US_ASCII));
				// Header lines are read up to the blank line that ends the request, so the
				// expansion is known to be waiting for a response when CANCEL is sent.
				while (!in.readLine().isEmpty()) {
					// until the whole request is in
				}
				assertTrue(Audio323293_PlaylistManager.isExpanding(app));
				// CANCEL goes through onStartCommand on this thread while the worker is still
				// inside onHandleIntent.
				manager.onStartCommand(new Intent("com.mivorio.dev594165.app804808.Audio323293.PlaylistManager.action.CANCEL"), 0, 1);
			}
		}
		// The wait is capped at 10 s, so a cancel that never ends the fetch fails the assertions
		// below rather than hanging the run.
		worker.join(10000);
		assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), broadcasts());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio323293_PlaylistManager.getStatus(app));

		// The instance stays cancelled: its next load is reported cancelled too.
		manager.onHandleIntent(Audio323293_PlaylistManager.createLoadIntent(app, "Audio323293_playlist.json"));
		assertEquals(List.of("ERROR:CANCELLED_LOADING"), broadcasts());
	}

	@Test
	public void playForAPlaylistTheServiceDoesNotHoldLoadsItThroughTheManagerAndPlaysTheTrack() throws Exception {
		Playlist saved = unexpanded("Audio323524", R.array.Audio323524_track_files, R.array.Audio323524_track_titles,
				R.array.Audio323524_track_descriptions, R.array.Audio323524_track_types);
		new Playlist.PlaylistFile(saved).save(app, "Audio323294_playlist.json");
		// Every data source reports an 800 ms duration with no preparation delay, so the player
		// can prepare any URI.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(800, 0));
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Intent load = Audio323294_PlaylistManager.createLoadIntent(app, "Audio323294_playlist.json");
		// The service does not hold this playlist id, so it hands the load intent to the manager
		// instead of playing, and hasTrack stays false.
		service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra("com.mivorio.dev594165.app804808.extra.TRACK_INDEX", 1)
				.putExtra("com.mivorio.dev594165.app804808.extra.PLAYLIST_ID", saved.playlistId)
				.putExtra("com.mivorio.dev594165.app804808.extra.PLAYLIST_MANAGER_PREFIX", Audio323294_PlaylistManager.getPrefix())
				.putExtra("com.mivorio.dev594165.app804808.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
		assertFalse(service.hasTrack());

		// The sent PendingIntent shows up as a started service for Audio323294's manager. The test
		// builds that manager and handles the intent, and after idling the service is playing
		// track 1 of the loaded playlist.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(Audio323294_PlaylistManager.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(Audio323294_PlaylistManager.class, started).create().get().onHandleIntent(started);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(service.isPlaying());
		assertTrue(saved.isSameAs(service.getPlaylist()));
		assertEquals("Track", service.getNowPlayingText());

		// A PLAY of an episode waits for the expansion that its load intent asks for.
		Intent expand = expand("Audio323295", R.array.Audio323295_track_files, R.array.Audio323295_track_titles,
				R.array.Audio323295_track_descriptions, R.array.Audio323295_track_types, false)
				.setClass(app, Audio323295_PlaylistManager.class);
		Audio323295_PlaylistManager.setCurrentPlaylist(template("Audio323295"));
		service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra("com.mivorio.dev594165.app804808.extra.TRACK_INDEX", 2)
				.putExtra("com.mivorio.dev594165.app804808.extra.PLAYLIST_ID", template("Audio323295").playlistId)
				.putExtra("com.mivorio.dev594165.app804808.extra.PLAYLIST_MANAGER_PREFIX", Audio323295_PlaylistManager.getPrefix())
				.putExtra("com.mivorio.dev594165.app804808.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(app, 2, expand, PendingIntent.FLAG_IMMUTABLE)), 0, 2);
		// The next started service is the expansion, which is run while the feed is served; the
		// service then plays Episode 2.
		started = shadowOf(app).getNextStartedService();
		try (LocalHttp http = new LocalHttp(18080).serve("/Audio323295/feed.xml", "application/rss+xml", FEED)) {
			Robolectric.buildService(Audio323295_PlaylistManager.class, started).create().get().onHandleIntent(started);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Episode 2", service.getNowPlayingText());
	}
}
