/*
 * Runs Audio323295, whose playlist is an asset plus a podcast feed, through ScreenHost with the
 * local HTTP server, and starts each test only once the first track plays. Tests collect the
 * playlist manager's intents (EXPAND, LOAD, SAVE) with host.deliver() and read its STATUS and the
 * screen's modes from shared preferences. The play bar, mode toggles, options and row menus are
 * checked against host.audio, along with the two-step permission flow for a notification sound and
 * the cache entries of a remote episode. Other tests check what survives a recreate or a stop and
 * restart. A failing server on refresh must still collapse the spinner and keep the three rows.
 */
package com.mivorio.dev594165.app804808;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Audio323295 launched as Android would, with its real services and LocalHttp on 18080: its
 * playlist is an asset and a podcast feed, so it is loaded, expanded and saved by
 * Audio323295_PlaylistManager, and a fresh launch starts the first track.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio323295Test {

	/**
	 * The remote episode's URL on the local server, used for share text and cache lookups.
	 */
	private static final String EPISODE1 = "http://127.0.0.1:18080/Audio323295/episode1.ogg";
	/**
	 * Name of the preferences file where the playlist manager keeps its STATUS string.
	 */
	private static final String MANAGER = "com.mivorio.dev594165.app804808.Audio323295.PlaylistManager";
	private ScreenHost<Audio323295> host;

	@Before
	public void open() throws Exception {
		host = new ScreenHost<>(Audio323295.class);
		// Waits for playback so that every test starts with the first track playing.
		host.waitFor(() -> host.audio.isPlaying());
	}

	@After
	public void close() {
		host.close();
	}

	@Test
	public void opensWithTheExpandedFeedSavesItAndStartsTheFirstTrack() {
		List<String> titles = Arrays.asList("Chime", "Episode 1", "Episode 2");
		for (int i = 0; i < 3; i++) {
			assertEquals(titles.get(i), host.rowTitle(i));
		}
		assertEquals("Chime and Podcast", host.screen().getTitle().toString());
		// The expanded playlist is saved as JSON in the app's files directory, and the manager's
		// STATUS reads SAVED.
		assertTrue(new File(host.app.getFilesDir(), "Audio323295_playlist.json").exists());
		assertEquals("SAVED", host.app.getSharedPreferences(MANAGER, 0).getString("STATUS", null));
		assertEquals("Chime", host.audio.getCurrentItem().title);
		assertEquals("Chime", host.text(R.id.track_title));
		// The refresh item is present because this playlist has a feed; Audio323294 has none.
		assertNotNull(host.option(R.id.refresh));
	}

	@Test
	public void tapPlaysAFeedEpisode() throws Exception {
		host.tap(2);
		// Episode 2 comes from the feed and is not cached, so it plays by streaming.
		assertTrue(host.audio.isPlaying() && host.audio.isStreaming());
		assertEquals("Episode 2", host.audio.getCurrentItem().title);
		assertEquals("Episode 2", host.text(R.id.track_title));
		assertEquals(View.VISIBLE, host.row(2).findViewById(R.id.row_mark).getVisibility());
	}

	@Test
	public void playPausePreviousNextAndSeek() throws Exception {
		host.click(R.id.pause);
		assertTrue(host.audio.isPaused());
		assertEquals(View.VISIBLE, host.screen().findViewById(R.id.play).getVisibility());
		host.click(R.id.play);
		assertTrue(host.audio.isPlaying());
		// Next from Chime gives Episode 1, and prev goes back to Chime.
		host.click(R.id.next);
		assertEquals("Episode 1", host.text(R.id.track_title));
		host.click(R.id.prev);
		assertEquals("Chime", host.audio.getCurrentItem().title);
		// 7000 ms is shown as 0:07.
		host.dragSeekBar(7000);
		assertEquals(7000, host.audio.getCurrentPosition());
		assertEquals("0:07", host.text(R.id.time_current));
	}

	@Test
	public void shuffleTogglesAndRepeatCycles() throws Exception {
		host.click(R.id.indicator_shuffle);
		assertEquals(host.string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// host.modes() gives the preferences where PLAYLIST_MODE and REPEAT_MODE are stored as
		// enum names.
		assertEquals("SHUFFLE", host.modes().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		host.click(R.id.indicator_shuffle);
		assertEquals(host.string(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
		// The toasts expected for the three repeat clicks, in order.
		int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		for (int i = 0; i < 3; i++) {
			host.click(R.id.indicator_repeat);
			assertEquals(host.string(toasts[i]), ShadowToast.getTextOfLatestToast());
			// values()[(i + 1) % 3] expects index 1 after the first click, index 2 after the
			// second, and wraps to index 0 after the third, so three clicks return to the starting
			// mode.
			assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], host.audio.getRepeatMode());
			// After each click the stored REPEAT_MODE must match the player's mode name.
			assertEquals(host.audio.getRepeatMode().name(), host.modes().getString("REPEAT_MODE", null));
		}
	}

	@Test
	public void optionsMenuSharesRefreshesSetsModesAndStops() throws Exception {
		host.menu(R.id.share);
		assertEquals(host.string(R.string.listening_to, "Chime"), host.sharedText());
		host.menu(R.id.goto_current_track);
		assertEquals(host.string(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		host.menu(R.id.shuffle_mode_on);
		host.menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
		host.screen().invalidateOptionsMenu();
		host.idle();
		assertTrue(host.option(R.id.shuffle_mode_on).isChecked() && host.option(R.id.repeat_mode_single).isChecked());

		// Refresh expands the feed again; the spinner turns until the manager reports the result.
		((Toolbar) host.screen().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		// The refresh action view is expanded as a spinner while the EXPAND request is pending.
		assertTrue(host.option(R.id.refresh).isActionViewExpanded());
		// Delivering runs EXPAND first; once it reports, the spinner is collapsed and the list
		// still has three rows.
		List<Intent> sent = host.deliver();
		assertTrue(sent.get(0).getAction().endsWith("PlaylistManager.action.EXPAND"));
		assertFalse(host.option(R.id.refresh).isActionViewExpanded());
		assertEquals(3, host.rows());

		host.menu(R.id.stop);
		assertTrue(host.audio.isStopped());
	}

	@Test
	public void trackInfoAndShareOfAFeedEpisode() throws Exception {
		// Entry 6 on row 1 opens Episode 1's info dialog, which shows no stream text because the
		// episode is not a live stream.
		assertTrue(host.chooseFromRowMenu(1, 6));
		host.waitFor(() -> host.dialogText(R.id.title_text) != null);
		assertEquals("Episode 1", host.dialogText(R.id.title_text));
		assertEquals("Episode 1 of the feed.", host.dialogText(R.id.description_text));
		assertNull(host.dialogText(R.id.shoutcast_text));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle();

		assertTrue(host.chooseFromRowMenu(1, 4));
		// The share argument is the title, a space, and the episode URL.
		assertEquals(host.string(R.string.listening_to, "Episode 1 " + EPISODE1), host.sharedText());
	}

	@Test
	public void setAsNotificationSoundThroughBothPermissionSteps() throws Exception {
		AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
		// The write-settings op is denied, so entry 2 starts with the write-settings prompt.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		assertTrue(host.chooseFromRowMenu(0, 2));
		host.confirm(R.string.write_settings_permission_request);
		// Confirming that prompt has started the system settings screen for a result.
		Intent settings = shadowOf(host.screen()).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Rationale on, so after settings returns the screen shows the file-save prompt before
		// asking for storage.
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		shadowOf(host.screen()).receiveResult(settings, Activity.RESULT_OK, null);
		// Storage access was refused before, so the screen explains why it asks again.
		host.confirm(R.string.file_save_permission_request);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(host.screen()).getLastRequestedPermission().requestedPermissions[0]);
		// The screen asked with request code 2, and the grant below is reported with that same
		// code.
		assertEquals(2, shadowOf(host.screen()).getLastRequestedPermission().requestCode);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		host.screen().onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		// Delivering runs the queued ringtone work, after which the notification default must be
		// set.
		host.deliver();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void downloadEntriesOfARemoteEpisode() throws Exception {
		// Row 0 is the asset and offers no entry 12; the remote episode on row 1 does.
		assertFalse(host.rowMenuGroups(0).contains(12));
		assertTrue(host.chooseFromRowMenu(1, 12));
		// Entry 12 leaves the cache entry QUEUED.
		assertEquals(CacheItem.CacheState.QUEUED, host.cached(EPISODE1).state);
		assertTrue(host.chooseFromRowMenu(1, 13));
		// Entry 13 must make the screen deliver a cancel, which deliversCancel checks.
		assertTrue(host.deliversCancel());

		// The queued download ran before the cancel came; delete it, then download and play.
		assertTrue(host.cached(EPISODE1).downloaded);
		// The path is kept before deleting so that the file's removal can be checked once the
		// entry is cleared.
		File file = new File(host.cached(EPISODE1).fileName);
		assertTrue(host.chooseFromRowMenu(1, 19));
		host.waitFor(() -> !host.cached(EPISODE1).downloaded);
		assertFalse(file.exists());
		// Entry 11 downloads again and plays; the player uses the downloaded file, so it is not
		// streaming.
		assertTrue(host.chooseFromRowMenu(1, 11));
		host.waitFor(() -> "Episode 1".equals(host.audio.getCurrentItem().title) && host.audio.isPlaying());
		assertTrue(host.cached(EPISODE1).downloaded);
		assertFalse(host.audio.isStreaming());
	}

	@Test
	public void rowMenuPlaysPausesResumesRestartsAndStopsATrack() throws Exception {
		// Row menu on Episode 2: entry 14 plays it, 16 pauses, 15 resumes, 18 moves the position
		// back below 9000, and 17 stops; each change is delivered before it is checked.
		assertTrue(host.chooseFromRowMenu(2, 14));
		host.deliver();
		assertEquals("Episode 2", host.audio.getCurrentItem().title);
		assertTrue(host.chooseFromRowMenu(2, 16));
		host.deliver();
		assertTrue(host.audio.isPaused());
		assertTrue(host.chooseFromRowMenu(2, 15));
		host.deliver();
		assertTrue(host.audio.isPlaying());
		// Seeks to 9000 ms and idles so that the position is set before entry 18 is chosen.
		host.audio.seekTo(9000);
		host.idle();
		assertTrue(host.chooseFromRowMenu(2, 18));
		assertTrue(host.audio.getCurrentPosition() < 9000);
		assertTrue(host.chooseFromRowMenu(2, 17));
		host.deliver();
		assertTrue(host.audio.isStopped());
	}

	@Test
	public void rotationKeepsTheTrackInfoAndReloadsTheSavedPlaylist() throws Exception {
		assertTrue(host.chooseFromRowMenu(0, 6));
		host.waitFor(() -> host.dialogText(R.id.title_text) != null);
		host.controller.recreate();
		Intent load = null;
		// Keeps the last LOAD among the delivered intents; any other action leaves load as it was.
		for (Intent intent : host.deliver()) {
			load = intent.getAction().endsWith("PlaylistManager.action.LOAD") ? intent : load;
		}
		// The recreated screen asks with a max age of 0; the default of -1 makes a missing extra
		// fail the check.
		assertEquals(0L, load.getLongExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.MAX_AGE_MILLISECS", -1));
		assertEquals("Chime", host.dialogText(R.id.title_text));
		assertEquals("Chime", host.text(R.id.track_title));
		assertEquals(3, host.rows());
		assertTrue(host.audio.isPlaying());
	}

	@Test
	public void rotationWhileTheInfoOfTheAssetIsFetchedShowsItWhenItsDialogIsRestored() throws Exception {
		// A no-op executor drops the info task, so the fetch is still unfinished at the recreate;
		// reset restores the executor before the recreate.
		ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the fetch is still running
		assertTrue(host.chooseFromRowMenu(0, 6));
		ShadowPausedAsyncTask.reset();
		host.controller.recreate();
		// Android restores the open progress dialog before the playlist is loaded again (Robolectric does not).
		host.screen().onPrepareDialog(3, new ProgressDialog(host.screen()));
		host.waitFor(() -> host.dialogText(R.id.title_text) != null);
		assertEquals("Chime", host.dialogText(R.id.title_text));
	}

	@Test
	public void stopSavesThePlaylistAndRestartLoadsItAgain() throws Exception {
		host.controller.pause().stop();
		// Stopping must deliver SAVE as its first intent.
		assertTrue(host.deliver().get(0).getAction().endsWith("PlaylistManager.action.SAVE"));
		host.controller.restart().start().resume();
		Intent load = host.deliver().get(0);
		assertTrue(load.getAction().endsWith("PlaylistManager.action.LOAD"));
		// On restart, LOAD carries 86400000 ms (24 hours), whereas the recreate test sees 0.
		assertEquals(86400000L, load.getLongExtra("com.mivorio.dev594165.app804808.PlaylistManager.extra.MAX_AGE_MILLISECS", -1));
		assertEquals(3, host.rows());
	}

	@Test
	public void aFailedRefreshStopsTheSpinnerAndKeepsTheList() throws Exception {
		// Closing the local server makes the feed fetch fail.
		host.http.close();
		((Toolbar) host.screen().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		assertTrue(host.option(R.id.refresh).isActionViewExpanded());
		host.deliver();
		// The manager records ERROR_EXPANDING; the spinner must still stop and the earlier three
		// rows stay.
		assertEquals("ERROR_EXPANDING", host.app.getSharedPreferences(MANAGER, 0).getString("STATUS", null));
		assertFalse(host.option(R.id.refresh).isActionViewExpanded());
		assertEquals(3, host.rows());
	}
}
