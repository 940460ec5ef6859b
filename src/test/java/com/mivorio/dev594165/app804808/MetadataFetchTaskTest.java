/*
 * Runs MetadataFetchTask against LocalHttp and checks what it hands to its MetadataHandler. The
 * key is always the stream URL that was asked for, and the TrackInfo is filled from the host's
 * /7.html only when that page parses. A page that is missing or holds no numbers gives a null
 * TrackInfo with the same key.
 */
package com.mivorio.dev594165.app804808;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {

	private String key;
	private TrackInfo info;

	/**
	 * get() waits for the background work, then the main looper is idled so that anything the task
	 * posted there, such as its result callback, has run before the fields are read.
	 */
	private void fetch(String url) throws Exception {
		MetadataFetchTask task = new MetadataFetchTask(new MetadataHandler() {
			@Override
			public void setInfo(String k, TrackInfo i) {
				key = k;
				info = i;
			}
		});
		task.execute(url).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsTheStatisticsPageOfTheStreamsServer() throws Exception {
		try (LocalHttp http = new LocalHttp(0)) {
			// Asked for /stream, the task reads /7.html on the same host. The six leading numbers
			// become current, status, peak, max, unique and bitrate in that order, and all the
			// text after the sixth comma, commas included, is the song title.
			http.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Band - Song, live</body></html>");
			fetch(http.url("/stream"));

			assertEquals(http.url("/stream"), key);
			assertEquals(12, info.currentListeners);
			assertEquals(1, info.status);
			assertEquals(40, info.peakListeners);
			assertEquals(100, info.maxListeners);
			assertEquals(9, info.uniqueListeners);
			assertEquals(128, info.bitrate);
			assertEquals("Band - Song, live", info.getSongTitle());
		}
	}

	@Test
	public void reportsTheStreamUrlWithoutInfoWhenThePageFails() throws Exception {
		try (LocalHttp http = new LocalHttp(0)) {
			// No page is served yet, so /7.html answers 404.
			fetch(http.url("/live"));
			assertEquals(http.url("/live"), key);
			assertNull(info);

			// Now the page exists, but its body has no statistics in it.
			http.serve("/7.html", "text/html", "<html><body>Server is busy</body></html>");
			fetch(http.url("/live"));
			assertEquals(http.url("/live"), key);
			assertNull(info);
		}
	}
}
