/*
 * Drives the Audio323294 screen, whose tracks are a beep asset, a remote song and a live radio
 * stream, through ScreenHost with its services and a local HTTP server, checking views, toasts and
 * dialogs against the player state in host.audio. Each test gets a new host in open(), so it
 * starts from a fresh launch. Actions go through host helpers: row taps, button clicks, options
 * items, and row-menu entries chosen by number. Results are read back from views, shared text, the
 * cache, HTTP request logs and the intents host.deliver() returns. Several flows finish off the
 * main thread, so tests wait with host.waitFor or host.idle before asserting.
 */
package com.mivorio.dev594165.app804808;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

/** Screen Audio323294 (a beep asset, a remote song file, a live radio stream) with its real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio323294Test {

	/**
	 * Both URLs point at the local server on port 18080; SONG is the remote file the download test
	 * caches, and RADIO is the stream whose info and share text are checked.
	 */
	private static final String SONG = "http://127.0.0.1:18080/Audio323294/song.ogg";
	private static final String RADIO = "http://127.0.0.1:18080/Audio323294/radio";

	/**
	 * Recreated for each test by open(); its controller, audio, http and cache members are used
	 * throughout.
	 */
	private ScreenHost<Audio323294> host;

	@Before
	public void open() throws Exception {
		host = new ScreenHost<>(Audio323294.class);
	}

	@After
	public void close() {
		host.close();
	}

	@Test
	public void opensWithItsThreeTracksAndStartsTheFirst() {
		assertEquals("Beep, Song and Radio", host.screen().getTitle().toString());
		String[] titles = {"Beep", "Song", "Radio"};
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], host.rowTitle(i));
		}
		// Unlike Audio323293, a fresh launch starts track 0 as soon as the player connects.
		assertTrue(host.audio.isPlaying());
		assertEquals("Beep", host.text(R.id.track_title));
		// Only the playing row shows row_mark; the tap test checks the reverse for row 0 once row
		// 2 plays.
		assertEquals(View.VISIBLE, host.row(0).findViewById(R.id.row_mark).getVisibility());
		assertTrue(host.visible(R.id.pause));
	}

	@Test
	public void aTapPlaysTheLiveStream() throws Exception {
		// Row 2 is the live stream, so the player must report streaming as well as playing.
		host.tap(2);
		assertTrue(host.audio.isPlaying() && host.audio.isStreaming());
		assertEquals("Radio", host.text(R.id.track_title));
		assertEquals(View.VISIBLE, host.row(2).findViewById(R.id.row_mark).getVisibility());
		assertEquals(View.INVISIBLE, host.row(0).findViewById(R.id.row_mark).getVisibility());
	}

	@Test
	public void playPausePreviousNextAndSeek() throws Exception {
		host.click(R.id.pause);
		assertTrue(host.audio.isPaused());
		assertTrue(host.visible(R.id.play) && !host.visible(R.id.pause));
		host.click(R.id.play);
		assertTrue(host.audio.isPlaying());
		host.click(R.id.next);
		assertEquals("Song", host.text(R.id.track_title));
		host.click(R.id.prev);
		assertEquals("Beep", host.audio.getCurrentItem().title);
		// 12000 ms is 12 s, so the current-time label reads 0:12 in m:ss form.
		host.dragSeekBar(12000);
		assertEquals(12000, host.audio.getCurrentPosition());
		assertEquals("0:12", host.text(R.id.time_current));
		host.click(R.id.pause);
		host.controller.pause().stop(); // leaving the paused screen stops its blinking time
		// The main looper is stepped twice by 500 ms and time_current must stay visible each time,
		// so a toggle on either step fails the test.
		for (int tick = 0; tick < 2; tick++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertTrue(host.visible(R.id.time_current));
		}
	}

	@Test
	public void shuffleAndRepeatReachThePlayingPlaylist() throws Exception {
		// Each indicator click must change the player's mode, not just the icon, as the asserts on
		// host.audio show.
		host.click(R.id.indicator_shuffle);
		assertEquals(host.string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		// From the starting mode the first repeat click repeats the current song, and the second
		// reaches ALL_TRACKS with the repeating_all_songs toast.
		host.click(R.id.indicator_repeat);
		host.click(R.id.indicator_repeat);
		assertEquals(host.string(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
	}

	@Test
	public void optionsMenuItems() throws Exception {
		// The menu is taken from the toolbar so that items can be looked up and their checked
		// states asserted directly.
		android.view.Menu options = ((Toolbar) host.screen().findViewById(R.id.toolbar)).getMenu();
		// The playlist has no feed, so there is nothing to refresh.
		assertNull(options.findItem(R.id.refresh));
		host.menu(R.id.share);
		// The shared text is the listening_to string with the current track title, Beep, as its
		// argument.
		assertEquals(host.string(R.string.listening_to, "Beep"), host.sharedText());
		host.menu(R.id.goto_current_track);
		assertEquals(host.string(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		host.menu(R.id.shuffle_mode_on);
		host.menu(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
		// Invalidating and then idling lets the menu be prepared again, so the checked items
		// reflect the modes just set.
		host.screen().invalidateOptionsMenu();
		host.idle();
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked() && options.findItem(R.id.repeat_mode_single).isChecked());
		host.menu(R.id.stop);
		assertTrue(host.audio.isStopped());
		// After stop the title view holds an empty string.
		assertEquals("", host.text(R.id.track_title));
	}

	@Test
	public void trackInfoAndShareOfTheLiveStream() throws Exception {
		// Entry 6 of row 2's menu opens the info dialog; its shoutcast_text appears only once the
		// stream's info has arrived, hence the wait.
		assertTrue(host.chooseFromRowMenu(2, 6));
		host.waitFor(() -> host.dialogText(R.id.shoutcast_text) != null);
		// Built from the JVM line separator so the expected two-line gap between title and stream
		// text matches on any platform the test runs on.
		String eol = System.getProperty("line.separator");
		assertEquals("Radio" + eol + eol + "Test Song", host.dialogText(R.id.title_text));
		assertEquals("A live radio stream.", host.dialogText(R.id.description_text));
		ShadowDialog.getLatestDialog().dismiss();
		// Entry 4 shares the row: the argument is the title, a space, and the stream URL.
		assertTrue(host.chooseFromRowMenu(2, 4));
		assertEquals(host.string(R.string.listening_to, "Radio " + RADIO), host.sharedText());
	}

	@Test
	public void liveStreamWhoseInfoFailsIsNotAskedAgain() throws Exception {
		// The info path now answers with plain text instead of statistics, so the info fetch for
		// the stream fails.
		host.http.serve("/7.html", "text/html", "no statistics");
		assertTrue(host.chooseFromRowMenu(2, 6));
		host.waitFor(() -> host.dialogText(R.id.title_text) != null);
		assertEquals("Radio", host.dialogText(R.id.title_text));
		assertNull(host.dialogText(R.id.shoutcast_text));
		// The failing URL is kept on the screen, and the second opening shows the plain title with
		// no new request.
		assertEquals(RADIO, host.screen().lastFailedStreamUrl);
		ShadowDialog.getLatestDialog().dismiss();
		// The request count is taken after the first failure; reopening the dialog must not add to
		// it.
		int asked = host.http.requests.size();
		assertTrue(host.chooseFromRowMenu(2, 6));
		host.idle();
		assertEquals("Radio", host.dialogText(R.id.title_text));
		assertEquals(asked, host.http.requests.size());
	}

	@Test
	public void setAsAlarmThroughTheWriteSettingsAndStoragePermissions() throws Exception {
		AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
		// MODE_ERRORED denies the write-settings op, so entry 3 first shows a dialog whose
		// positive button starts the system settings screen for a result.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		assertTrue(host.chooseFromRowMenu(0, 3));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle();
		Intent settings = shadowOf(host.screen()).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The op is allowed before the result comes back, so on return the screen moves on to the
		// storage request.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(host.screen()).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(host.screen()).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is reported with the same request code and permissions the screen asked for.
		host.screen().onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		// The first delivered intent is the ringtone request; its folder extra names this screen,
		// and once it is handled an alarm default is set.
		Intent request = host.deliver().get(0);
		assertEquals("Audio323294", request.getStringExtra("com.mivorio.dev594165.app804808.SetRingtoneService.AUDIO_FOLDER"));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void downloadEntriesOfTheRemoteSong() throws Exception {
		// Entry 11 downloads and then plays; the wait covers the cache entry, playback and the
		// current title together.
		assertTrue(host.chooseFromRowMenu(1, 11));
		host.waitFor(() -> host.cache.isCached(SONG) && host.audio.isPlaying() && "Song".equals(host.audio.getCurrentItem().title));
		// Playing from the cached file means the player is not streaming.
		assertFalse(host.audio.isStreaming());
		// Started again, the screen checks its tracks' cache entries when the cache service connects: the file is there.
		host.controller.pause().stop().restart().start().resume();
		// SERIAL_EXECUTOR runs tasks one after another, so once this no-op task counts down, every
		// task queued before it, such as the cache check, has finished.
		CountDownLatch checked = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
		checked.await();
		// Idling then lets the main thread apply the check's result before the row menu is read.
		host.idle();
		// Entry 19 deletes the cached file; the wait ends when the cache no longer holds SONG.
		assertTrue(host.chooseFromRowMenu(1, 19));
		host.waitFor(() -> !host.cache.isCached(SONG));
		// Entry 12 queues a download and entry 13 cancels it; a cancel must be delivered with SONG
		// as the from-URI extra.
		assertTrue(host.chooseFromRowMenu(1, 12));
		assertTrue(host.chooseFromRowMenu(1, 13));
		assertTrue(host.deliver().stream().anyMatch(sent -> "com.mivorio.dev594165.app804808.FileDownloader.action.CANCEL".equals(sent.getAction())
				&& SONG.equals(sent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))));
	}

	@Test
	public void rotationKeepsTheTrackInfoAndTheBarAndStartsNothing() throws Exception {
		assertTrue(host.chooseFromRowMenu(1, 6));
		host.waitFor(() -> host.dialogText(R.id.title_text) != null);
		// recreate stands in for a rotation while the info dialog is open.
		host.controller.recreate();
		// Only a fresh launch auto-starts track 0: the recreated screen sends no PLAY.
		assertFalse(host.deliver().stream().anyMatch(sent -> "com.mivorio.dev594165.app804808.audio.action.PLAY".equals(sent.getAction())));
		// The info state survives in showingTrackInfo and the two trackInfo fields, and the bar
		// still shows Beep with its pause button.
		assertTrue(host.screen().showingTrackInfo);
		assertEquals("Song", host.screen().trackInfoTitle);
		assertEquals("A song to download.", host.screen().trackInfoDescription);
		assertEquals("Beep", host.text(R.id.track_title));
		assertTrue(host.visible(R.id.pause));
	}
}
