/*
 * Drives the Audio323293 screen end to end under Robolectric through a ScreenHost, which gives
 * access to the screen, the audio service, a local HTTP server, saved preferences and the started
 * intents. Each test opens a fresh host in open() and closes it in close(). Taps, control clicks,
 * options-menu items and row context-menu entries (picked by menu group id) are checked against
 * playback state, the control bar, toasts, saved modes, the shared cache map and the intents sent
 * to services. Groups 11 to 19 are the entries PlaylistAdapter adds from each row's cache and
 * player state. Lower groups come from the screen's own context-menu listener.
 */
package com.mivorio.dev594165.app804808;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio323293Test {

	/**
	 * The remote track's URL on the test's loopback server; the download test shows that its bytes
	 * equal the chime asset.
	 */
	private static final String REMOTE = "http://127.0.0.1:18080/audio/remote_track.ogg";
	private ScreenHost<Audio323293> host;

	@Before
	public void open() throws Exception {
		host = new ScreenHost<>(Audio323293.class);
	}

	@After
	public void close() {
		host.close();
	}

	@Test
	public void opensWithTheFourTracksAndNoTrackInTheBar() {
		// Rows follow playlist order: two assets, one downloadable remote file and one live
		// stream.
		List<String> titles = Arrays.asList("Chime", "Two tones", "Remote track", "Live stream");
		for (int i = 0; i < 4; i++) {
			assertEquals(titles.get(i), host.rowTitle(i));
		}
		assertEquals("Sound samples", host.screen().getTitle().toString());
		assertEquals(host.string(R.string.no_track), host.text(R.id.track_title));
		// With no current track the seek bar stays disabled until a tap gives it a duration.
		assertFalse(host.screen().findViewById(R.id.seekbar).isEnabled());
	}

	@Test
	public void tapPlaysTheTrackAndFillsTheBar() throws Exception {
		host.tap(1);
		assertTrue(host.audio.isPlaying());
		assertEquals("Two tones", host.audio.getCurrentItem().title);
		assertEquals("Two tones", host.text(R.id.track_title));
		assertEquals("0:00", host.text(R.id.time_current));
		assertEquals("0:30", host.text(R.id.time_total));
		SeekBar seekBar = host.screen().findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		// The bar's maximum is the track duration in milliseconds, the same unit the seek test
		// drags in.
		assertEquals(ScreenHost.DURATION, seekBar.getMax());
		assertTrue(host.visible(R.id.pause) && !host.visible(R.id.play));
		assertEquals(View.VISIBLE, host.row(1).findViewById(R.id.row_mark).getVisibility());
		// Only the current row shows its mark, since onBindViewHolder asks the playlist for the
		// current index.
		assertEquals(View.INVISIBLE, host.row(0).findViewById(R.id.row_mark).getVisibility());
	}

	@Test
	public void playPausePreviousNextAndSeek() throws Exception {
		host.tap(0);
		host.click(R.id.pause);
		assertTrue(host.audio.isPaused());
		assertTrue(host.visible(R.id.play) && !host.visible(R.id.pause));
		host.click(R.id.play);
		assertTrue(host.audio.isPlaying());
		assertEquals("Chime", host.audio.getCurrentItem().title);
		host.click(R.id.next);
		assertEquals("Two tones", host.text(R.id.track_title));
		assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
		host.click(R.id.prev);
		assertEquals("Chime", host.text(R.id.track_title));
		// Dragging to 12000 ms is read back as "0:12", the m:ss format TimeFormatter gives: 12
		// seconds, 0 minutes.
		host.dragSeekBar(12000);
		assertEquals(12000, host.audio.getCurrentPosition());
		assertEquals("0:12", host.text(R.id.time_current));
	}

	@Test
	public void shuffleTogglesAndRepeatCyclesWithToastsIndicatorsAndSavedModes() throws Exception {
		ImageButton shuffle = host.screen().findViewById(R.id.indicator_shuffle);
		// Captured before any click, so it can be compared with the filter after shuffle is
		// switched off again.
		Object off = shuffle.getColorFilter();
		host.click(R.id.indicator_shuffle);
		assertEquals(host.string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", host.modes().getString("PLAYLIST_MODE", null));
		assertNotEquals(off, shuffle.getColorFilter());
		host.click(R.id.indicator_shuffle);
		assertEquals(host.string(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", host.modes().getString("PLAYLIST_MODE", null));
		assertEquals(off, shuffle.getColorFilter());

		ImageButton repeat = host.screen().findViewById(R.id.indicator_repeat);
		// Starting from OFF, three clicks cycle ONE_TRACK, ALL_TRACKS, OFF; only ONE_TRACK uses
		// the repeat-one icon.
		int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		String[] saved = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		for (int i = 0; i < 3; i++) {
			host.click(R.id.indicator_repeat);
			assertEquals(host.string(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(saved[i], host.modes().getString("REPEAT_MODE", null));
			// The saved name and the service's repeat mode must agree after every click, not just
			// the last.
			assertEquals(saved[i], host.audio.getRepeatMode().name());
			assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void optionsMenuSharesStopsAndSetsModes() throws Exception {
		host.tap(2);
		host.menu(R.id.share);
		// The options-menu share puts the URL after the formatted sentence; the row-menu share in
		// shareATrack passes title and URL as one format argument.
		assertEquals(host.string(R.string.listening_to, "Remote track") + " " + REMOTE, host.sharedText());
		host.menu(R.id.goto_current_track);
		assertEquals(host.string(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		host.menu(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", host.modes().getString("PLAYLIST_MODE", null));
		host.menu(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", host.modes().getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		// Rebuilding the menu checks that the chosen modes are reflected as checked radio items,
		// not only saved.
		host.screen().invalidateOptionsMenu();
		host.idle();
		android.view.Menu options = ((Toolbar) host.screen().findViewById(R.id.toolbar)).getMenu();
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked() && options.findItem(R.id.repeat_mode_all).isChecked());
		host.menu(R.id.stop);
		assertTrue(host.audio.isStopped());
		assertTrue(host.visible(R.id.play));
	}

	@Test
	public void trackInfoOfAnAsset() throws Exception {
		assertTrue(host.chooseFromRowMenu(0, 6));
		host.waitFor(() -> host.dialogText(R.id.title_text) != null);
		assertEquals("Chime", host.dialogText(R.id.title_text));
		assertEquals("A one-second chime at 880 Hz.", host.dialogText(R.id.description_text));
		// An asset has no SHOUTcast statistics, so that text stays null.
		assertEquals(null, host.dialogText(R.id.shoutcast_text));
	}

	@Test
	public void trackInfoOfTheLiveStream() throws Exception {
		assertTrue(host.chooseFromRowMenu(3, 6));
		host.waitFor(() -> host.dialogText(R.id.shoutcast_text) != null);
		String eol = System.getProperty("line.separator");
		// The title block joins the row title and the song now on the stream with a blank line
		// between them.
		assertEquals("Live stream" + eol + eol + "Test Song", host.dialogText(R.id.title_text));
		// Expected values 3 and 2 are current and unique listeners, 9 peak, 100 maximum and 128
		// kbit/s.
		assertEquals(host.string(R.string.metadata_status_online) + eol + host.string(R.string.metadata_current_listeners, 3, 2) + eol
				+ host.string(R.string.metadata_peak_listeners, 9) + eol + host.string(R.string.metadata_max_listeners, 100) + eol
				+ host.string(R.string.metadata_bitrate, 128), host.dialogText(R.id.shoutcast_text));

		// A stream whose statistics fail is not asked again.
		host.http.serve("/7.html", "text/html", "no statistics");
		// The first ask fetches the failing page exactly once; the second ask must add no request
		// at all.
		for (int ask = 0; ask < 2; ask++) {
			int asked = host.http.requests.size();
			assertTrue(host.chooseFromRowMenu(3, 6));
			// Waiting until no item is pending means the lookup for this ask has finished.
			host.waitFor(() -> host.screen().pendingTrackInfoItem == null);
			assertEquals("Live stream", host.screen().trackInfoTitle);
			assertEquals(ask == 0 ? asked + 1 : asked, host.http.requests.size());
		}
	}

	/** The row menu's play, resume, pause, stop and restart entries, which follow the track's player state. */
	private List<Integer> playbackEntries(int row) {
		List<Integer> groups = host.rowMenuGroups(row);
		// Keeps only groups 14 to 18, dropping download entries and the screen's own entries.
		groups.removeIf(group -> group < 14 || group > 18);
		return groups;
	}

	@Test
	public void rowMenuPlaysPausesRestartsResumesAndStopsATrack() throws Exception {
		// A stopped track shows only play: restart also needs a non-zero cache progress, and this
		// asset has none.
		assertEquals(Arrays.asList(14), playbackEntries(0));
		assertTrue(host.chooseFromRowMenu(0, 14));
		host.deliver();
		assertTrue(host.audio.isPlaying());
		// Playing gives pause (16), then stop (17) and restart (18), because the state is no
		// longer Stopped.
		assertEquals(Arrays.asList(16, 17, 18), playbackEntries(0));
		// Row 1 is not current, so addTrackEntries treats it as Stopped and offers only play.
		assertEquals(Arrays.asList(14), playbackEntries(1));
		assertTrue(host.chooseFromRowMenu(0, 16));
		host.deliver();
		assertTrue(host.audio.isPaused());
		assertEquals(Arrays.asList(15, 17, 18), playbackEntries(0));
		host.audio.seekTo(12000);
		// Restart takes a paused track back to position 0.
		assertTrue(host.chooseFromRowMenu(0, 18));
		assertEquals(0, host.audio.getCurrentPosition());
		assertTrue(host.chooseFromRowMenu(0, 15));
		host.deliver();
		assertTrue(host.audio.isPlaying());
		assertTrue(host.chooseFromRowMenu(0, 17));
		host.deliver();
		assertTrue(host.audio.isStopped());
		assertEquals(Arrays.asList(14), playbackEntries(0));
	}

	@Test
	public void shareATrack() throws Exception {
		assertTrue(host.chooseFromRowMenu(2, 4));
		assertEquals(host.string(R.string.listening_to, "Remote track " + REMOTE), host.sharedText());
	}

	@Test
	public void setAsRingtoneNotificationAndAlarmThroughThePermissionFlow() throws Exception {
		// Without write-settings access the screen first asks to open that setting.
		AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		// Group 1 is the ringtone entry; the MODE_ERRORED write-settings op makes the screen ask
		// for that setting first.
		assertTrue(host.chooseFromRowMenu(0, 1));
		host.confirm(R.string.write_settings_permission_request);
		Intent settings = shadowOf(host.screen()).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Granted there, the screen asks for storage; granted too, the sound is set.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// The settings result is handed in directly, and the screen continues with the storage
		// permission request.
		shadowOf(host.screen()).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(host.screen()).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is reported with request code 1, after the permission itself is granted on the
		// shadow application.
		host.screen().onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertSoundRequest("Chime", RingtoneManager.TYPE_RINGTONE);

		// With both permissions held, notification sound and alarm go to the service at once.
		assertTrue(host.chooseFromRowMenu(1, 2));
		assertSoundRequest("Two tones", RingtoneManager.TYPE_NOTIFICATION);
		assertTrue(host.chooseFromRowMenu(0, 3));
		assertSoundRequest("Chime", RingtoneManager.TYPE_ALARM);
	}

	/** The one intent delivered is SetRingtoneService's, with the track, its asset folder and the sound type; the sound is set. */
	private void assertSoundRequest(String title, int type) throws Exception {
		List<Intent> delivered = host.deliver();
		assertEquals(1, delivered.size());
		Intent intent = delivered.get(0);
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		String prefix = "com.mivorio.dev594165.app804808.SetRingtoneService.";
		assertEquals(title, ((AudioItem) intent.getParcelableExtra(prefix + "AUDIO_ITEM")).title);
		// Asset items need their folder, since SetRingtoneService opens assets at folder/uri.
		assertEquals("Audio323293", intent.getStringExtra(prefix + "AUDIO_FOLDER"));
		assertEquals(type, intent.getIntExtra(prefix + "RINGTONE_TYPE", 0));
		// The service ran and registered a default sound for that RingtoneManager type.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
	}

	@Test
	public void downloadTheRemoteTrackThenDeleteIt() throws Exception {
		// Not cached yet, so the remote row offers download-and-play and download.
		assertTrue(host.rowMenuGroups(2).containsAll(Arrays.asList(11, 12)));
		// The live stream gets no download entry even if it counts as downloadable.
		assertFalse(host.rowMenuGroups(3).contains(12));
		assertTrue(host.chooseFromRowMenu(2, 12));
		host.waitFor(() -> host.cached(REMOTE).downloaded);
		File file = new File(host.cached(REMOTE).fileName);
		assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("src/main/assets/Audio323293/chime.ogg")), Files.readAllBytes(file.toPath())));
		List<Integer> groups = host.rowMenuGroups(2);
		// Once downloaded, delete (19) replaces the download entries.
		assertTrue(groups.contains(19) && !groups.contains(12));

		assertTrue(host.chooseFromRowMenu(2, 19));
		host.waitFor(() -> !host.cached(REMOTE).downloaded);
		assertFalse(file.exists());
		assertTrue(host.rowMenuGroups(2).contains(12));
	}

	/** Recreates the screen, which binds the cache service again, and waits for the cache sync that runs on connect. */
	private void reopenAndSync() throws Exception {
		host.controller.recreate();
		host.deliver();
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown runs only after
		// tasks queued before it, such as the connect-time sync.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		host.idle();
	}

	@Test
	public void cacheSyncOnConnectKeepsADownloadAndDropsOneWhoseFileIsGone() throws Exception {
		assertTrue(host.chooseFromRowMenu(2, 12));
		host.waitFor(() -> host.cached(REMOTE).downloaded);
		reopenAndSync();
		assertTrue(host.cached(REMOTE).downloaded);
		// Removing the file behind a cached entry is the case the next sync must drop.
		assertTrue(new File(host.cached(REMOTE).fileName).delete());
		reopenAndSync();
		assertFalse(host.cached(REMOTE).downloaded);
		assertTrue(host.rowMenuGroups(2).contains(12));
	}

	@Test
	public void cancelAQueuedDownload() throws Exception {
		assertTrue(host.chooseFromRowMenu(2, 12));
		// The entry must still be QUEUED so the row offers cancel (13), which appears only while
		// queued or downloading.
		assertEquals(CacheItem.CacheState.QUEUED, host.cached(REMOTE).state);
		assertTrue(host.chooseFromRowMenu(2, 13));
		Intent cancel = null;
		for (Intent intent : host.deliver()) {
			// Only the downloader's CANCEL intent matters among all delivered intents.
			if ("com.mivorio.dev594165.app804808.FileDownloader.action.CANCEL".equals(intent.getAction())) {
				cancel = intent;
			}
		}
		assertEquals(REMOTE, cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
	}

	@Test
	public void downloadAndPlay() throws Exception {
		assertTrue(host.chooseFromRowMenu(2, 11));
		host.waitFor(() -> host.audio.isPlaying());
		assertTrue(host.cached(REMOTE).downloaded);
		assertEquals("Remote track", host.audio.getCurrentItem().title);
		// After download-and-play the track plays from the cached file rather than streaming.
		assertFalse(host.audio.isStreaming());
		assertEquals("Remote track", host.text(R.id.track_title));
	}

	@Test
	public void rotationKeepsPlaybackAndTheOpenTrackInfo() throws Exception {
		host.tap(1);
		assertTrue(host.chooseFromRowMenu(0, 6));
		host.waitFor(() -> host.dialogText(R.id.title_text) != null);
		host.controller.recreate();
		host.deliver();
		assertEquals("Two tones", host.text(R.id.track_title));
		assertTrue(host.visible(R.id.pause));
		// The open track-info dialog is reopened from the restored fields (Robolectric does not restore managed dialogs).
		assertTrue(host.screen().showingTrackInfo);
		assertEquals("Chime", host.screen().trackInfoTitle);
	}

	@Test
	public void previousWithoutAPlaylistShowsAnError() throws Exception {
		// A manager status left at LOADING makes the screen wait for a playlist that never comes.
		host.close();
		// The STATUS key holds a PlaylistStatus name; commit writes it synchronously, so it is in
		// place before the screen starts.
		host.app.getSharedPreferences("com.mivorio.dev594165.app804808.Audio323293.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		host = new ScreenHost<>(Audio323293.class);
		host.click(R.id.prev);
		assertEquals(host.string(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}
}
