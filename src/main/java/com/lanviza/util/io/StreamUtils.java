package com.lanviza.util.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public final class StreamUtils {

	private StreamUtils() {
	}

	/**
	 * Closes the stream if it is not null; an IOException is ignored.
	 */
	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			// nothing to do
		}
	}

	/**
	 * Copies the stream to its end; neither stream is closed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		// The buffer is reused for every read; only the first n bytes of each read are written.
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
