/*
 * Tests Playlist.PlaylistExpander, which fetches feed entries and replaces them with their
 * episodes, and Playlist.PlaylistFile, which saves a playlist with its timestamp and reads it
 * back. The expander is driven against LocalHttp, a missing path and a socket that never answers,
 * covering success, failure and cancellation. The file tests write into the application's private
 * files, including a missing and a truncated one.
 */
package com.mivorio.dev594165.app804808;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * ID becomes the playlistId, and the first segment of PATH becomes the folder.
	 */
	private static final String ID = "com.mivorio.dev594165.app804808.Audio323295";
	private static final String PATH = "Audio323295/playlist_804808_594165_323295";
	/**
	 * The second item has no enclosure, and items are listed Episode 2 first, to show that feed
	 * order is kept and that items without audio are left out.
	 */
	private static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
			+ "<item><title>Episode 2</title><description>Second</description><enclosure url=\"http://127.0.0.1:9/e2.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>No audio</title></item>"
			+ "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://127.0.0.1:9/e1.mp3\" type=\"audio/mpeg\"/></item>"
			+ "</channel></rss>";

	private final Application app = RuntimeEnvironment.getApplication();

	private static Playlist.PlaylistExpander expand(String feedUrl) {
		// The three entries are an asset, a feed and a stream, in that order; only the feed entry
		// is fetched.
		return new Playlist.PlaylistExpander(ID, PATH).expand(new String[] {"intro.mp3", feedUrl, "http://127.0.0.1:9/live"},
				new String[] {"Intro", "Feed", "Live"}, new String[] {"Welcome", "", ""}, new String[] {"asset", "feed", "stream"});
	}

	@Test
	public void expanderTurnsFeedIntoEpisodesAndKeepsOtherEntries() throws Exception {
		try (LocalHttp http = new LocalHttp(0).serve("/feed.xml", "application/rss+xml", RSS)) {
			Playlist playlist = expand(http.url("/feed.xml")).build();
			// The total of 4 is the intro, two episodes and the live stream; the item with no
			// enclosure adds nothing.
			assertEquals(4, playlist.size());
			assertEquals(ID, playlist.playlistId);
			assertEquals("Audio323295", playlist.folder);
			assertTrue(playlist.getItem(0).isAsset());
			assertEquals("Intro", playlist.getItem(0).title);
			AudioItem episode = playlist.getItem(1);
			assertEquals("http://127.0.0.1:9/e2.mp3", episode.uri);
			assertEquals("Episode 2", episode.title);
			assertEquals("Second", episode.description);
			// Episodes taken from a feed are marked both remote and downloadable.
			assertTrue(episode.isDownloadable() && episode.isRemote());
			assertEquals("Episode 1", playlist.getItem(2).title);
			assertTrue(playlist.getItem(3).type.isLiveStream());
		}
	}

	@Test
	public void failedOrCancelledFetchGivesNoPlaylist() throws Exception {
		try (LocalHttp http = new LocalHttp(0)) {
			// A 404 makes build() return null, and after the failure the expander reports none of
			// cancelled, running or pending.
			Playlist.PlaylistExpander failed = expand(http.url("/missing.xml"));
			assertNull(failed.build());
			assertFalse(failed.isCancelled() || failed.isRunning() || failed.isPending());
		}
		// A server that accepts the connection and never answers: only cancel() ends the fetch. The
		// listening socket is closed first, so the JDK's one silent retry of the request is refused.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, PATH);
		// A new expander counts as pending until expand() starts.
		assertTrue(expander.isPending());
		// expand() blocks until the fetch ends, so it runs on a worker thread that the test can
		// cancel from here.
		Thread worker = new Thread(() -> expander.expand(new String[] {"http://127.0.0.1:" + silent.getLocalPort() + "/feed.xml"},
				new String[] {"Feed"}, new String[] {""}, new String[] {"feed"}));
		worker.start();
		try (Socket client = silent.accept()) {
			// The request has been sent once its header ends: the connection is then open to cancel().
			java.io.InputStream request = client.getInputStream();
			// Each byte is shifted into last, which therefore holds the four latest bytes. The
			// loop ends when they are CR LF CR LF, the blank line that closes the HTTP header, or
			// when read() returns -1 at end of stream.
			for (int last = 0, b = 0; last != 0x0d0a0d0a && b >= 0; last = (last << 8) | b) {
				b = request.read();
			}
			silent.close();
			assertTrue(expander.isRunning());
			expander.cancel();
			// The join is capped at 10 s, and the next line checks that cancel() really ended the
			// worker.
			worker.join(10000);
		}
		assertFalse(worker.isAlive());
		assertTrue(expander.isCancelled());
		// A cancelled expander builds nothing, just like a failed one.
		assertNull(expander.build());
	}

	@Test
	public void savedPlaylistReadsBackWithItsTimestamp() throws Exception {
		// No entry is a feed, so this expansion makes no network request.
		Playlist playlist = new Playlist.PlaylistExpander(ID, PATH).expand(new String[] {"intro.mp3", "http://127.0.0.1:9/live"},
				new String[] {"Intro", "Live"}, new String[] {"Welcome", ""}, new String[] {"asset", "stream"}).build();
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(1);
		Playlist.PlaylistFile saved = new Playlist.PlaylistFile(playlist);
		saved.save(app, "Audio323295_playlist.json");

		Playlist.PlaylistFile loaded = new Playlist.PlaylistFile();
		loaded.load(app, "Audio323295_playlist.json");
		assertFalse(loaded.hasError() || loaded.isCancelled());
		// The timestamp read back equals the one the save set and lies within 60 s of now, so it
		// is wall-clock time taken at save.
		assertEquals(saved.lastModified, loaded.lastModified);
		assertTrue(Math.abs(System.currentTimeMillis() - loaded.lastModified) < 60000);
		Playlist read = loaded.build(app);
		assertTrue(read.matches(playlist));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
		// The playlist's name is the full PATH, while its folder is only the first segment.
		assertEquals(PATH, read.playlistName);
		assertEquals("Audio323295", read.folder);
		assertEquals("Welcome", read.getItem(0).description);
		assertTrue(read.getItem(1).type.isLiveStream());
	}

	@Test
	public void missingOrBrokenFileIsReported() throws Exception {
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		// A missing file throws from load() rather than setting the error flag.
		assertThrows(FileNotFoundException.class, () -> file.load(app, "none.json"));
		try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
			// The truncated JSON is loaded into the same PlaylistFile after the failed load, and
			// it sets hasError so that build() returns null.
			out.write("{\"timestamp\": 1".getBytes());
		}
		file.load(app, "broken.json");
		assertTrue(file.hasError());
		assertNull(file.build(app));
	}
}
