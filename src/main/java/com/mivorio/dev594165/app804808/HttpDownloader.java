package com.mivorio.dev594165.app804808;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Fetches a URL into a file for FileDownloader over HttpURLConnection. */
final class HttpDownloader {

	interface ProgressListener {
		/** The response's length in bytes, 0 when the server does not tell. */
		void setTotalBytes(long total);

		/** Bytes to read between two onProgress calls. */
		int getProgressStep();

		/** Returns true to cancel the download. */
		boolean onProgress(long progressBytes);
	}

	private HttpDownloader() {
	}

	/**
	 * An HTTP error status, or a response whose type is in unacceptableMimeTypes, ends in an
	 * IOException before anything is written. Progress is reported every step and once more at the
	 * end. A download that fails or is cancelled leaves no file behind.
	 *
	 * @return true when the file is complete, false when the listener cancelled
	 */
	static boolean download(String url, File dst, String acceptHeader,
			Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
			}
			String type = connection.getContentType();
			if (type != null && unacceptableMimeTypes != null) {
				String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + url);
				}
			}
			listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
			int step = listener.getProgressStep();
			boolean complete = false;
			try {
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dst)) {
					byte[] buffer = new byte[8192];
					long bytes = 0;
					long reported = 0;
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						bytes += n;
						if (bytes - reported >= step) {
							reported = bytes;
							if (listener.onProgress(bytes)) {
								return false;
							}
						}
					}
					if (reported < bytes && listener.onProgress(bytes)) {
						return false;
					}
				}
				complete = true;
				return true;
			} finally {
				if (!complete) {
					dst.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
