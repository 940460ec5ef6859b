/*
 * Checks that the service, given a playlist item, its folder and a RingtoneManager type, writes
 * the track's bytes to a file, records that file in the MediaStore and makes it the default sound
 * for the type, reporting the outcome by a local broadcast. setUp puts one in-memory provider
 * behind the media authorities and a receiver that collects each broadcast's action, minus the
 * prefix, in results. set builds the service, runs the request on the test thread, then idles the
 * main looper so queued broadcasts arrive before the assertions. The tests read the provider's
 * rows map directly to see what the service stored.
 */
package com.mivorio.dev594165.app804808;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Prefix for the extras and for the action names; the receiver strips it, so results hold just
	 * "RINGTONE_SET" or "ERROR".
	 */
	private static final String PREFIX = "com.mivorio.dev594165.app804808.SetRingtoneService.";

	/** The device's MediaStore, as far as the service and RingtoneManager use it: rows kept in memory. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Keyed by the id that insert returns inside each uri, so a uri from RingtoneManager maps
		 * back to its row through ContentUris.parseId.
		 */
		final Map<Long, ContentValues> rows = new HashMap<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Ids count up from the row count: the first insert gets 1 and the third gets 3.
			long id = rows.size() + 1;
			// Stores a copy, so the caller reusing its ContentValues cannot change a stored row.
			rows.put(id, new ContentValues(values));
			return ContentUris.withAppendedId(uri, id);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			int before = rows.size();
			// The selection text is ignored; each row whose DATA equals selectionArgs[0] is
			// removed.
			rows.values().removeIf(row -> row.getAsString(MediaStore.MediaColumns.DATA).equals(selectionArgs[0]));
			// Reports how many rows were removed, 0 when none matched.
			return before - rows.size();
		}

		@Override
		public String getType(Uri uri) {
			return rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Queries are not served; any caller gets a null cursor.
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private Application app;
	private final MediaStoreProvider media = new MediaStoreProvider();
	private final List<String> results = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// RingtoneManager asks for the type under the uri with the user id added ("0@media").
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
		// The same instance sits under both authorities, so a row inserted under one is seen under
		// the other.
		ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, media);
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the action is recorded, in arrival order, so tests can compare the whole
				// sequence.
				results.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);
	}

	/** Starts the service as a screen does and runs the request. */
	private void set(AudioItem item, String folder, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
				.putExtra(PREFIX + "AUDIO_FOLDER", folder).putExtra(PREFIX + "RINGTONE_TYPE", type);
		// Calling onHandleIntent directly runs the work synchronously instead of on the service's
		// worker thread.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// LocalBroadcastManager delivers on the main looper; without idling, results would still
		// be empty here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Playlist playlist295() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		builder.path = "Audio323295/playlist_804808_594165_323295";
		return builder.fromResources(RuntimeEnvironment.getApplication(), R.array.Audio323295_track_files, R.array.Audio323295_track_titles,
				R.array.Audio323295_track_descriptions, R.array.Audio323295_track_types).build();
	}

	@Test
	public void setsAnAssetTrackAsRingtoneNotificationSoundAndAlarm() throws Exception {
		Playlist playlist = playlist295();
		byte[] chime;
		// Expected bytes come from the asset the first playlist item refers to in this test data.
		try (InputStream in = app.getAssets().open("Audio323295/chime.ogg")) {
			chime = in.readAllBytes();
		}
		// Each pass is a separate request, so a new row is inserted for every type.
		for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
			set(playlist.getItem(0), playlist.folder, type);
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
			ContentValues row = media.rows.get(ContentUris.parseId(sound));
			assertEquals("Chime", row.getAsString(MediaStore.MediaColumns.TITLE));
			// The alarm flag must be true only for TYPE_ALARM, false for ringtone and
			// notification.
			assertEquals(type == RingtoneManager.TYPE_ALARM, row.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
			assertArrayEquals(chime, Files.readAllBytes(new File(row.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
		}
		assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);
	}

	@Test
	public void anItemItCannotReadGivesError() {
		Playlist playlist = playlist295();
		set(playlist.getItem(0), "Nowhere", RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(List.of("ERROR"), results);
		// The failed request must leave no default notification sound behind.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
