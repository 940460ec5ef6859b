/*
 * Exercises Audio323524, whose three rows are two episodes from an expanded feed and one remote
 * file, all served by the local HTTP server. open() waits until the three rows are shown, and
 * close() stops and destroys the screen before releasing the host. Counting requests for FEED
 * separates a real expansion from a load of the saved playlist file: one request after launch or
 * recreate, two after a refresh. Two private helpers drive toolbar items and read the manager's
 * status, and tests wait on that status for refresh results. Playback, modes, share text, the
 * permission-gated notification sound, downloads and malformed-feed handling are checked against
 * the player, preferences, cache and media rows the host exposes.
 */
package com.mivorio.dev594165.app804808;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

/** Audio323524: a podcast feed expanded by its playlist manager, then a remote file; every track is remote. */
@RunWith(RobolectricTestRunner.class)
public class Audio323524Test {

	/**
	 * Path of the feed on the local server; tests count requests for it to tell a fetch apart from
	 * a load of the saved file.
	 */
	private static final String FEED = "/Audio323524/feed.xml";
	private static final String EPISODE_2 = "http://127.0.0.1:18080/Audio323524/episode2.ogg";
	private static final String TRACK = "http://127.0.0.1:18080/Audio323524/track.ogg";
	private ScreenHost<Audio323524> host;

	@Before
	public void open() throws Exception {
		host = new ScreenHost<>(Audio323524.class);
		// Waits until all three rows are shown: the feed's two episodes and the file.
		host.waitFor(() -> host.rows() == 3);
	}

	@After
	public void close() {
		// Stopped, the screen unregisters from the local broadcasts that outlive the test.
		host.controller.pause().stop().destroy();
		host.close();
	}

	/**
	 * Performs a toolbar action and idles the main looper so that posted work runs before the
	 * asserts.
	 */
	private void menu(int id) {
		((Toolbar) host.screen().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		host.idle();
	}

	private PlaylistStatus managerStatus() {
		// Asks the playlist manager for its current status, with the screen as the context.
		return Audio323524_PlaylistManager.getStatus(host.screen());
	}

	@Test
	public void opensWithTheFeedEpisodesAndTheFileAndStartsTheFirst() {
		assertEquals(Arrays.asList("Episode 1", "Episode 2", "Track"), Arrays.asList(host.rowTitle(0), host.rowTitle(1), host.rowTitle(2)));
		assertEquals("Podcast and Download", host.screen().getTitle().toString());
		// No saved file: the manager expanded the feed once and saved the result.
		assertEquals(1, host.http.requests.stream().filter(FEED::equals).count());
		assertEquals(PlaylistStatus.SAVED, managerStatus());
		assertTrue(host.screen().getFileStreamPath("Audio323524_playlist.json").exists());
		// With the expansion finished, refresh is visible and its spinner collapsed.
		assertTrue(host.option(R.id.refresh).isVisible());
		assertFalse(host.option(R.id.refresh).isActionViewExpanded());
		// A fresh launch starts the first track.
		assertTrue(host.audio.isPlaying());
		assertEquals("Episode 1", host.text(R.id.track_title));
		assertTrue(host.visible(R.id.pause) && !host.visible(R.id.play));
	}

	@Test
	public void tapPlaysTheTrackFromItsUrl() throws Exception {
		host.tap(2);
		// The current item's uri is the track URL, and it streams because nothing is cached yet.
		assertEquals(TRACK, host.audio.getCurrentItem().uri);
		assertTrue(host.audio.isPlaying() && host.audio.isStreaming());
		assertEquals("Track", host.text(R.id.track_title));
		// time_total shows 0:30, the track's length in m:ss.
		assertEquals("0:30", host.text(R.id.time_total));
		assertEquals(View.VISIBLE, host.row(2).findViewById(R.id.row_mark).getVisibility());
	}

	@Test
	public void playPausePreviousNextAndSeek() throws Exception {
		host.click(R.id.pause);
		assertTrue(host.audio.isPaused());
		assertTrue(host.visible(R.id.play) && !host.visible(R.id.pause));
		host.click(R.id.play);
		assertTrue(host.audio.isPlaying());
		// Next goes from Episode 1 to Episode 2; the two prev clicks then go to Episode 1 and on
		// to Track, wrapping from the first row to the last.
		host.click(R.id.next);
		assertEquals("Episode 2", host.text(R.id.track_title));
		host.click(R.id.prev);
		host.click(R.id.prev);
		assertEquals("Track", host.text(R.id.track_title));
		// 7000 ms reads 0:07.
		host.dragSeekBar(7000);
		assertEquals(7000, host.audio.getCurrentPosition());
		assertEquals("0:07", host.text(R.id.time_current));
		host.click(R.id.pause);
		host.controller.pause().stop(); // leaving the paused screen stops its blinking time
		// Two 500 ms looper steps; time_current must stay visible on both, so a toggle on either
		// step fails.
		for (int tick = 0; tick < 2; tick++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertTrue(host.visible(R.id.time_current));
		}
	}

	@Test
	public void shuffleAndRepeatReachTheServiceAndThePreferences() throws Exception {
		host.click(R.id.indicator_shuffle);
		assertEquals(host.string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		// PLAYLIST_MODE is stored as the enum name.
		assertEquals("SHUFFLE", host.modes().getString("PLAYLIST_MODE", null));
		host.click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
		// Two repeat clicks reach ALL_TRACKS; a third turns repeat off, which is stored as OFF.
		host.click(R.id.indicator_repeat);
		host.click(R.id.indicator_repeat);
		assertEquals(host.string(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		host.click(R.id.indicator_repeat);
		assertEquals("OFF", host.modes().getString("REPEAT_MODE", null));
	}

	@Test
	public void optionsMenuSharesRefreshesSetsModesAndStops() throws Exception {
		menu(R.id.share);
		// Share appends the current item's uri after the listening_to text.
		String episode1 = host.audio.getCurrentItem().uri;
		assertEquals(host.string(R.string.listening_to, "Episode 1") + " " + episode1, host.sharedText());
		menu(R.id.goto_current_track);
		assertEquals(host.string(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		// Refresh expands its spinner, and the wait lasts until it collapses; by then the feed has
		// been requested a second time and the list still has three rows.
		menu(R.id.refresh);
		assertTrue(host.option(R.id.refresh).isActionViewExpanded());
		host.waitFor(() -> !host.option(R.id.refresh).isActionViewExpanded());
		assertEquals(2, host.http.requests.stream().filter(FEED::equals).count());
		assertEquals(3, host.rows());
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		assertEquals("SHUFFLE", host.modes().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
		// The stop intent must be delivered before the player reports stopped and the play button
		// shows again.
		menu(R.id.stop);
		host.deliver();
		assertTrue(host.audio.isStopped());
		assertTrue(host.visible(R.id.play));
	}

	@Test
	public void longPressShowsTrackInfoSharesAndDrivesTheTrack() throws Exception {
		assertTrue(host.chooseFromRowMenu(1, 6));
		host.waitFor(() -> host.dialogText(R.id.title_text) != null);
		assertEquals("Episode 2", host.dialogText(R.id.title_text));
		assertEquals("Episode 2 of the feed.", host.dialogText(R.id.description_text));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle();

		assertTrue(host.chooseFromRowMenu(1, 4));
		assertEquals(host.string(R.string.listening_to, "Episode 2 " + EPISODE_2), host.sharedText());

		// Entries on row 0, the playing Episode 1: 16 pauses, 15 resumes, 18 brings the position
		// under 5000 after the seek, and 17 stops.
		assertTrue(host.chooseFromRowMenu(0, 16));
		host.deliver();
		assertTrue(host.audio.isPaused());
		assertTrue(host.chooseFromRowMenu(0, 15));
		host.deliver();
		assertTrue(host.audio.isPlaying());
		host.audio.seekTo(5000);
		assertTrue(host.chooseFromRowMenu(0, 18));
		assertTrue(host.audio.getCurrentPosition() < 5000);
		assertTrue(host.chooseFromRowMenu(0, 17));
		host.deliver();
		assertTrue(host.audio.isStopped());
	}

	@Test
	public void setARemoteTrackAsNotificationSoundAfterTheStorageRationale() throws Exception {
		// Rationale on, so choosing entry 2 for the remote Track first shows the file-save prompt.
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		assertTrue(host.chooseFromRowMenu(2, 2));
		host.confirm(R.string.file_save_permission_request);
		assertEquals(2, shadowOf(host.screen()).getLastRequestedPermission().requestCode);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is reported with request code 2, the code the screen asked with.
		host.screen().onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		host.deliver();
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
		// The notification default is a media URI whose id keys the row that host.media keeps.
		ContentValues row = host.media.rows.get(ContentUris.parseId(sound));
		assertEquals("Track", row.getAsString(MediaStore.MediaColumns.TITLE));
		// The remote file was fetched and copied.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Audio323293/chime.ogg")),
				Files.readAllBytes(Paths.get(row.getAsString(MediaStore.MediaColumns.DATA))));
	}

	@Test
	public void downloadEntriesOfARemoteTrack() throws Exception {
		// A remote track offers both entry 11 and entry 12.
		assertTrue(host.rowMenuGroups(2).containsAll(Arrays.asList(11, 12)));
		assertTrue(host.chooseFromRowMenu(2, 12));
		host.waitFor(() -> host.cached(TRACK).downloaded);
		// The sync task of a new start (run at once here) keeps a download whose file is there.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A full stop and new start runs the sync, and Runnable::run makes it finish on the
		// calling thread before idle returns.
		host.controller.pause().stop().restart().start().resume();
		host.idle();
		ShadowPausedAsyncTask.reset();
		assertTrue(host.cached(TRACK).downloaded);
		// The kept download still offers entry 19, which deletes it.
		assertTrue(host.rowMenuGroups(2).contains(19));
		assertTrue(host.chooseFromRowMenu(2, 19));
		// The path is saved before the entry is cleared so that the file's removal can be checked.
		File file = new File(host.cached(TRACK).fileName);
		host.waitFor(() -> !host.cached(TRACK).downloaded);
		assertFalse(file.exists());

		// On Episode 2, entry 12 queues a download and entry 13 cancels it.
		assertTrue(host.chooseFromRowMenu(1, 12));
		assertTrue(host.chooseFromRowMenu(1, 13));
		assertTrue(host.deliversCancel());

		// Entry 11 downloads and plays; playing the local copy means the player is not streaming.
		assertTrue(host.chooseFromRowMenu(2, 11));
		host.waitFor(() -> host.audio.isPlaying() && TRACK.equals(host.audio.getCurrentItem().uri));
		assertFalse(host.audio.isStreaming());
	}

	@Test
	public void rotationReloadsTheSavedPlaylistAndKeepsPlaying() throws Exception {
		// The recreate must show the saved list again with the feed request count still at one and
		// playback untouched.
		host.controller.recreate();
		host.waitFor(() -> host.rows() == 3);
		assertEquals("Episode 2", host.rowTitle(1));
		// The saved file was loaded; the feed was not fetched again, and nothing restarted.
		assertEquals(1, host.http.requests.stream().filter(FEED::equals).count());
		assertTrue(host.audio.isPlaying());
		assertEquals("Episode 1", host.text(R.id.track_title));
		assertTrue(host.visible(R.id.pause));
	}

	@Test
	public void aFeedThatCannotBeReadStopsTheRefreshSpinner() throws Exception {
		// The feed now answers with malformed XML, a closing item tag with no opening one, so the
		// expansion fails.
		host.http.serve(FEED, "application/rss+xml", "<rss><channel></item></rss>");
		menu(R.id.refresh);
		assertTrue(host.option(R.id.refresh).isActionViewExpanded());
		// Waits for ERROR_EXPANDING; by then the spinner must be collapsed and the earlier three
		// rows kept.
		host.waitFor(() -> managerStatus() == PlaylistStatus.ERROR_EXPANDING);
		assertFalse(host.option(R.id.refresh).isActionViewExpanded());
		assertEquals(3, host.rows());
	}
}
