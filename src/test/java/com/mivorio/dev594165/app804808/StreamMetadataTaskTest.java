/*
 * Checks that StreamMetadataTask reads a stream's tags and passes a TrackInfo, keyed by the url,
 * to its MetadataHandler. Robolectric's shadow retriever is given canned tags or an exception per
 * url, and load runs the task, waits for it, then idles the main looper so the callback has stored
 * its result.
 */
package com.mivorio.dev594165.app804808;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTaskTest {

	private static final String TAGGED = "http://127.0.0.1/tagged.ogg";
	private static final String UNTAGGED = "http://127.0.0.1/untagged.ogg";
	private static final String BROKEN = "http://127.0.0.1/broken.ogg";

	/**
	 * Set by the handler callback and returned by load; it keeps the previous result if no
	 * callback ran.
	 */
	private TrackInfo info;

	private static DataSource source(String url) {
		// Empty headers, so the key matches the data source the task sets by url alone.
		return DataSource.toDataSource(url, new HashMap<String, String>());
	}

	private TrackInfo load(String url) throws Exception {
		new StreamMetadataTask(new MetadataHandler() {
			@Override
			public void setInfo(String key, TrackInfo i) {
				assertEquals(url, key);
				info = i;
			}
		}).execute(url).get();
		// The handler is called on the main thread after the task finishes, so the looper must run
		// before info is read.
		shadowOf(Looper.getMainLooper()).idle();
		return info;
	}

	@Test
	public void tagsBecomeTrackInfoAndAnUntaggedFileGivesTheEmptyOne() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(source(TAGGED), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source(TAGGED), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// A bitrate of 128000 bits per second is expected to come out as 128.
		ShadowMediaMetadataRetriever.addMetadata(source(TAGGED), MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
		ShadowMediaMetadataRetriever.addException(source(BROKEN), new IllegalArgumentException("unreadable"));

		TrackInfo tagged = load(TAGGED);
		assertEquals("Band", tagged.artist);
		assertEquals("", tagged.album);
		assertEquals("1999", tagged.year);
		assertEquals(128, tagged.bitrate);
		// With no tags registered the task hands over the shared empty instance, not a new one.
		assertSame(TrackInfo.empty(), load(UNTAGGED));
		// The retriever throws for this url, and the handler then receives null.
		assertNull(load(BROKEN));
	}
}
