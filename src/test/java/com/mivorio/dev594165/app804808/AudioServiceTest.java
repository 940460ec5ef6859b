/*
 * Tests AudioService playback under Robolectric. Each test sets a Playlist, sends control intents
 * through onStartCommand, and advances the main looper so ShadowMediaPlayer prepares and completes
 * tracks. The provider in setUp records every data source the player is given. A local broadcast
 * receiver sorts state changes into states and error messages into errors. The checks cover state
 * sequences, the playlist's index and player state, repeat and shuffle order, the foreground
 * notification, waiting for another playlist, playing from the cache, and a track that cannot be
 * played.
 */
package com.mivorio.dev594165.app804808;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Class name the notification is expected to open; also the id of most test playlists.
	 */
	private static final String OWNER = "com.mivorio.dev594165.app804808.Audio323293";
	private static final String X = "com.mivorio.dev594165.app804808.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every data source handed to the player, in order, so tests can tell a resume from a reload.
	 */
	private final List<DataSource> sources = new ArrayList<>();
	private final List<String> states = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();
	private AudioService service;

	@Before
	public void setUp() {
		// Every track lasts one second and is prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		IntentFilter filter = new IntentFilter("com.mivorio.dev594165.app804808.broadcast.STATE_CHANGED");
		filter.addAction("com.mivorio.dev594165.app804808.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// STATE_CHANGED broadcasts carry the STATE extra; anything without it is taken as
				// an error and its message kept.
				if (intent.hasExtra(X + "STATE")) {
					states.add(intent.getStringExtra(X + "STATE"));
				} else {
					errors.add(intent.getStringExtra(X + "ERROR_MESSAGE"));
				}
			}
		}, filter);
		// Built after the receiver is registered, so broadcasts from the first command are caught.
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	/** Tracks 0..n-1 at http://127.0.0.1:9/tN.mp3 (never contacted: MediaPlayer is a shadow). */
	private static Playlist playlist(String id, int n) {
		String[] files = new String[n];
		String[] titles = new String[n];
		String[] types = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "http://127.0.0.1:9/t" + i + ".mp3";
			titles[i] = "Track " + i;
			// Only track 1 is typed stream; the others are file.
			types[i] = i == 1 ? "stream" : "file";
		}
		return new Playlist.PlaylistExpander(id, "Audio323293/playlist_804808_594165_323293").expand(files, titles, new String[n], types).build();
	}

	private void send(String action, int index) {
		// An explicit intent aimed at the service; a negative index leaves TRACK_INDEX out, as for
		// pause, next and stop.
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (index >= 0) {
			intent.putExtra(X + "TRACK_INDEX", index);
		}
		service.onStartCommand(intent, 0, 1);
		// Idling runs the immediate prepare and delivers the broadcasts before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void endTrack() {
		// Advancing the clock by one track length lets the shadow player complete the track and
		// the service act on its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	@Test
	public void playPauseResumeStop() {
		Playlist playlist = playlist(OWNER, 3);
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 2);
		assertEquals(List.of("Preparing", "Playing"), states);
		assertEquals(List.of(DataSource.toDataSource("http://127.0.0.1:9/t2.mp3")), sources);
		// With no cache map registered, track 2 is played from its URL, which isStreaming reports.
		assertTrue(service.isPlaying() && service.hasTrack() && service.isStreaming());
		assertTrue(playlist.getItem(2).matches(service.getCurrentItem()));
		assertEquals("Track 2", service.getNowPlayingText());
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
		assertEquals(1000, service.getDuration());
		// The notification opens the owner screen, marked as coming from it.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(OWNER, open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		// Playing the same index after a pause resumes it; no second data source is set.
		send(service.getPlayAction(), 2);
		assertTrue(service.isPlaying());
		assertEquals(1, sources.size());
		send(service.getStopAction(), -1);
		assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
		assertTrue(service.isStopped());
		// After stop the position reads -1.
		assertEquals(-1, service.getCurrentPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void nextAndPrevious() {
		Playlist playlist = playlist(OWNER, 3);
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		assertTrue(playlist.getItem(1).matches(service.getCurrentItem()));
		assertTrue(service.isPlaying());
		// Previous twice from index 1 goes first to 0, then wraps to the last track, 2.
		send(service.getPreviousAction(), -1);
		send(service.getPreviousAction(), -1);
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.getItem(2).matches(service.getCurrentItem()));
	}

	@Test
	public void trackEndFollowsRepeatMode() {
		Playlist playlist = playlist(OWNER, 3);
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 1);
		// With repeat off, the end of track 1 moves to 2, and the end of the last track stops
		// playback.
		endTrack();
		assertEquals(2, playlist.getCurrentIndex());
		endTrack();
		assertTrue(service.isStopped());

		// Set on the playlist field directly; ONE_TRACK replays track 1 when it ends.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		send(service.getPlayAction(), 1);
		endTrack();
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Next goes from 1 to 2, then under ALL_TRACKS the end of the last track wraps to 0.
		send(service.getNextAction(), -1);
		endTrack();
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void trackEndFollowsShuffleOrder() {
		Playlist playlist = playlist(OWNER, 12);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The shuffle is made with index 0 current, and playback starts there.
		playlist.setCurrentIndex(0);
		playlist.shuffle();
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		List<Integer> played = new ArrayList<>();
		// Each pass records the current index and ends the track; the loop leaves when the service
		// stops after the last shuffled track.
		while (service.isPlaying()) {
			played.add(playlist.getCurrentIndex());
			endTrack();
		}
		// Each track once, starting with the current one, then playback stops (repeat OFF).
		assertEquals(12, new HashSet<>(played).size());
		assertEquals(12, played.size());
		assertEquals(0, (int) played.get(0));
		// Fails if the shuffle kept the natural order.
		assertNotEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), played);
	}

	@Test
	public void playForAnotherPlaylistWaitsForItsLoad() {
		service.setPlaylist(playlist(OWNER, 3));
		Intent load = new Intent("load", null, app, AudioService.class);
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(X + "TRACK_INDEX", 1).putExtra(X + "PLAYLIST_ID", "other")
				.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));
		service.onStartCommand(play, 0, 1);
		// The service fires the load intent and stays stopped instead of playing from the current
		// playlist.
		assertEquals("load", shadowOf(app).getNextStartedService().getAction());
		assertTrue(service.isStopped());

		// onPlaylistLoaded is static; after a playlist with another id, the one with the awaited
		// id is the one that ends up playing, at the requested index 1.
		AudioService.onPlaylistLoaded(playlist("unrelated", 3));
		Playlist other = playlist("other", 3);
		AudioService.onPlaylistLoaded(other);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isPlaying());
		assertEquals(other, service.getPlaylist());
		assertEquals(1, other.getCurrentIndex());
	}

	@Test
	public void downloadedTrackPlaysFromTheCache() throws IOException {
		File file = new File(app.getFilesDir(), "t0.mp3");
		assertTrue(file.createNewFile());
		AudioCacheMap map = new AudioCacheMap(null);
		// The cache entry maps t0's URL to a file that exists and marks it downloaded.
		map.setPath("http://127.0.0.1:9/t0.mp3", file.getAbsolutePath());
		map.setDownloaded("http://127.0.0.1:9/t0.mp3", true);
		// The registry is static, so this entry is removed again at the end of the test.
		AudioCacheService.registerCacheMap("audio_cache.dat", map);
		service.setPlaylist(playlist(OWNER, 3));
		send(service.getPlayAction(), 0);
		// The player gets the local path, not the URL.
		assertEquals(List.of(DataSource.toDataSource(file.getAbsolutePath())), sources);
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
	}

	@Test
	public void unplayableTrackReportsError() {
		// addException makes setting this URL as the data source throw, so the track cannot be
		// opened.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:9/t0.mp3"), new IOException("gone"));
		service.setPlaylist(playlist(OWNER, 3));
		send(service.getPlayAction(), 0);
		assertTrue(service.isStopped());
		assertEquals(List.of("Stopped"), states);
		// The error text is built from the track title.
		assertEquals(List.of("Unable to play Track 0"), errors);
		// Playback stops before any notification is shown, and no current track is kept.
		assertNull(shadowOf(service).getLastForegroundNotification());
		assertFalse(service.hasTrack());
	}
}
