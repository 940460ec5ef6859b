package com.mivorio.dev594165.app804808;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's SHOUTcast v1 statistics page, /7.html on the stream's server, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * (possibly inside html and body tags). The handler gets the stream URL with the info, or with null
 * when the page cannot be had or read.
 */
public class MetadataFetchTask extends MetadataLoader<String> {

	/** Receives a stream's statistics, or an error text with a code. */
	public interface TrackCallback {

		void onTrackInfo(TrackInfo info);

		void onError(String text, int code);
	}

	private static final int TIMEOUT_MS = 10000;

	public MetadataFetchTask(MetadataHandler handler) {
		super(handler);
	}

	@Override
	protected String keyOf(String url) {
		return url;
	}

	@Override
	protected TrackInfo load(String url) {
		try {
			URL stream = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// A SHOUTcast v1 server sends the stream itself, not the page, to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				return parse(read(connection.getInputStream()));
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/** The page's seven fields; the song title may itself hold commas. */
	static TrackInfo parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		TrackInfo info = new TrackInfo();
		info.currentListeners = Integer.parseInt(fields[0].trim());
		info.status = Integer.parseInt(fields[1].trim());
		info.peakListeners = Integer.parseInt(fields[2].trim());
		info.maxListeners = Integer.parseInt(fields[3].trim());
		info.uniqueListeners = Integer.parseInt(fields[4].trim());
		info.bitrate = Integer.parseInt(fields[5].trim());
		info.songTitle = fields.length > 6 ? fields[6].trim() : "";
		return info;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
