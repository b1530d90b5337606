package com.lanviza.util.io;

import java.io.Closeable;
import java.io.IOException;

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
}
