/*
 * Tests FileDownloader by calling onHandleIntent against a LocalHttp server, or a JDK HttpServer
 * for the slow case. The tests collect its local broadcasts and check their order, their extras
 * and the written file. request builds the common extras. run creates the service, handles one
 * intent on the test thread and idles the looper to deliver the broadcasts. actions reduces
 * received to short names. Cases cover progress reporting, a directory destination, a missing
 * destination, HTTP and MIME errors, and cancellation.
 */
package com.mivorio.dev594165.app804808;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	static final String X = "com.mivorio.dev594165.app804808.extra.";
	/**
	 * Prefix of the downloader's broadcast actions, stripped by actions().
	 */
	static final String B = "com.mivorio.dev594165.app804808.FileDownloader.broadcast.";
	static final int MB = 1024 * 1024;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A copy-on-write list, since the cancel test runs the download on a second thread.
	 */
	private final List<Intent> received = new CopyOnWriteArrayList<>();
	/**
	 * Default destination, and also the path a directory destination should resolve to for
	 * /track.mp3.
	 */
	private final File to = new File(app.getFilesDir(), "track.mp3");
	private LocalHttp http;

	@Before
	public void listen() throws IOException {
		http = new LocalHttp(0);
		// LocalBroadcastManager is a static singleton: a fresh one keeps earlier tests' receivers away
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
			filter.addAction(B + a);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void stop() {
		http.close();
	}

	private Intent request(String url, File toPath) {
		// TIMESTAMP 7 is expected back on every broadcast; only text/html is listed as an
		// unacceptable response type.
		Intent i = new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", url).putExtra(X + "TIMESTAMP", 7L)
				.putExtra(X + "ACCEPT_HEADER", "audio/*")
				.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
		// A null destination leaves TO_PATH out.
		return toPath == null ? i : i.putExtra(X + "TO_PATH", toPath.getPath());
	}

	private FileDownloader run(Intent request) {
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
		// Handled directly on the test thread, so the download has finished when this returns.
		downloader.onHandleIntent(request);
		shadowOf(Looper.getMainLooper()).idle();
		return downloader;
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent i : received) {
			actions.add(i.getAction().substring(B.length()));
		}
		return actions;
	}

	@Test
	public void downloadsTheUrlToTheFileWithProgressEveryStepAndAtTheEnd() throws Exception {
		// A 3 MB body, large enough for a progress report before the end.
		byte[] body = new byte[3 * MB];
		Arrays.fill(body, (byte) 7);
		http.serve("/track.mp3", "audio/mpeg", body);

		run(request(http.url("/track.mp3"), to));

		assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
		for (Intent i : received) {
			assertEquals(http.url("/track.mp3"), i.getStringExtra(X + "FROM_URI"));
			assertEquals(7L, i.getLongExtra(X + "TIMESTAMP", 0));
		}
		long firstStep = received.get(1).getLongExtra(X + "PROGRESS_BYTES", 0);
		// The first report may fall anywhere from 2 MB to just under 3 MB; the second comes at the
		// end with progress and total both 3 MB.
		assertTrue(firstStep >= 2L * MB && firstStep < 3L * MB);
		assertEquals(3L * MB, received.get(2).getLongExtra(X + "PROGRESS_BYTES", 0));
		assertEquals(3L * MB, received.get(2).getLongExtra(X + "TOTAL_BYTES", 0));
		assertEquals(to.getAbsolutePath(), received.get(3).getStringExtra(X + "TO_PATH"));
		assertArrayEquals(body, Files.readAllBytes(to.toPath()));
	}

	@Test
	public void aDirectoryDestinationGetsTheFileNameOfTheUrl() throws Exception {
		http.serve("/track.mp3", "audio/mpeg", "audio");

		// Given the files directory itself, the downloader appends the URL's file name, track.mp3.
		run(request(http.url("/track.mp3"), app.getFilesDir()));

		assertEquals(to.getAbsolutePath(), received.get(received.size() - 1).getStringExtra(X + "TO_PATH"));
		assertEquals("audio", new String(Files.readAllBytes(to.toPath())));
	}

	@Test
	public void requestWithoutToPathIsRefused() {
		// Without TO_PATH the request fails before any connection: one ERROR, no DOWNLOADING, and
		// no request at the server.
		run(request(http.url("/track.mp3"), null));

		assertEquals(Arrays.asList("ERROR"), actions());
		assertEquals(app.getString(R.string.error_invalid_parameters), received.get(0).getStringExtra(X + "ERROR_MESSAGE"));
		assertTrue(http.requests.isEmpty());
	}

	@Test
	public void httpErrorOrUnacceptableTypeIsAnErrorAndLeavesNoFile() {
		http.serve("/page", "text/html; charset=utf-8", "<html>not audio</html>");

		// /missing.mp3 is not served, so its error names 404; /page is refused as text/html even
		// with a charset parameter.
		run(request(http.url("/missing.mp3"), to));
		run(request(http.url("/page"), to));

		assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions());
		assertTrue(received.get(1).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
		assertTrue(received.get(3).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
		// Neither failure leaves a file.
		assertFalse(to.exists());
	}

	@Test
	public void cancelForTheRunningUriStopsItWithCancelled() throws Exception {
		// sending tells the test the first part of the body is out; release holds back the rest
		// until the cancel has been sent.
		CountDownLatch sending = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Announces 3 MB but sends 2 MB minus one byte, then waits before sending the
			// remaining MB plus one.
			exchange.sendResponseHeaders(200, 3 * MB);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[2 * MB - 1]);
				out.flush();
				sending.countDown();
				release.await();
				out.write(new byte[MB + 1]);
			} catch (IOException | InterruptedException e) {
				// the client has gone
			}
		});
		slow.start();
		String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3";
		Intent request = request(url, to);
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
		// The download runs on its own thread so the test thread can send the cancel while it is
		// blocked mid-body.
		Thread worker = new Thread(() -> downloader.onHandleIntent(request));
		worker.start();
		sending.await();

		// The cancel names the running URL but a different timestamp, 8.
		downloader.onStartCommand(new Intent("com.mivorio.dev594165.app804808.FileDownloader.action.CANCEL")
				.putExtra(X + "FROM_URI", url).putExtra(X + "TIMESTAMP", 8L), 0, 2);
		release.countDown();
		// Waits up to 10 seconds for the download to end after the cancel.
		worker.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		slow.stop(0);

		assertTrue(actions().contains("CANCELLED"));
		assertFalse(actions().contains("DOWNLOADED"));
		for (Intent i : received) {
			if (i.getAction().equals(B + "CANCELLED")) {
				assertEquals(url, i.getStringExtra(X + "FROM_URI"));
			}
		}
		// A cancelled download leaves no file behind.
		assertFalse(to.exists());
	}

	@Test
	public void cancelWithoutExtrasIsReportedOnceAndNotTakenForADownload() {
		Intent cancel = new Intent("com.mivorio.dev594165.app804808.FileDownloader.action.CANCEL");
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, cancel).create().get();

		downloader.onStartCommand(cancel, 0, 1);
		// The same intent then reaches onHandleIntent, as its queued turn would; it must not start
		// a download or send a second CANCELLED.
		downloader.onHandleIntent(cancel); // its turn in the queue
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("CANCELLED"), actions());
	}
}
