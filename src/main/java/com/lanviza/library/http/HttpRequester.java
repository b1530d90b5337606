package com.lanviza.library.http;

import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.util.io.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

/**
 * Sends one POST with HttpURLConnection on a daemon thread of its own and reports the result to
 * the callback on that thread. A new requester is made for every request.
 */
public class HttpRequester {

	/**
	 * 20 s, used for both the connect and the read timeout unless setTimeout changes it.
	 */
	private static final int DEFAULT_TIMEOUT_MS = 20 * 1000;
	private static final String THREAD_NAME = "lanviza-http";

	private int timeoutMs = DEFAULT_TIMEOUT_MS;

	public HttpRequester() {
	}

	/**
	 * Sets the connect and the read timeout.
	 */
	public void setTimeout(int ms) {
		// Read when the request thread opens its connection; for HttpURLConnection, 0 means no
		// timeout.
		this.timeoutMs = ms;
	}

	/**
	 * Posts the params as a urlencoded form, or as multipart/form-data when binary is true or the
	 * params hold file parts.
	 */
	public void postForm(final String url, final RequestParams params, final boolean binary, final HttpCallback callback) {
		// A null params posts an empty form.
		final RequestParams p = params != null ? params : new RequestParams();
		send(url, null, callback, new Body() {
			@Override
			public byte[] build(HttpURLConnection connection) throws IOException {
				if (binary || p.hasFiles()) {
					// A new random boundary for each request ("----lanviza" plus 32 hex digits),
					// so it is unlikely to appear inside a part.
					String boundary = "----lanviza" + UUID.randomUUID().toString().replace("-", "");
					connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					writeMultipart(out, p, boundary);
					return out.toByteArray();
				}
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				return p.toUrlEncoded().getBytes("UTF-8");
			}
		});
	}

	/**
	 * Same as postForm(url, params, false, callback).
	 */
	public void post(String url, RequestParams params, HttpCallback callback) {
		postForm(url, params, false, callback);
	}

	/**
	 * Posts the bytes as the body with the given Content-Type. With gzip, the body is sent with
	 * Content-Encoding gzip, compressed first unless it already starts with the gzip magic bytes.
	 * The headers may be null.
	 */
	public void postBody(final Map<String, String> headers, final String url, final byte[] body, final String contentType, final boolean gzip, final HttpCallback callback) {
		send(url, headers, callback, new Body() {
			@Override
			public byte[] build(HttpURLConnection connection) throws IOException {
				// A null body is sent as zero bytes, or with gzip as a compressed empty stream.
				byte[] data = body != null ? body : new byte[0];
				if (contentType != null) {
					connection.setRequestProperty("Content-Type", contentType);
				}
				if (gzip) {
					connection.setRequestProperty("Content-Encoding", "gzip");
					// Bytes that already start with the gzip header are sent as they are, so they
					// are never compressed twice.
					if (!isGzipped(data)) {
						data = compress(data);
					}
				}
				return data;
			}
		});
	}

	/** The body of one request: sets its Content-Type (and encoding) and gives the bytes. */
	private interface Body {
		byte[] build(HttpURLConnection connection) throws IOException;
	}

	/**
	 * Returns at once; on a daemon thread, POSTs the body and tells the callback, onFinish last.
	 */
	private void send(final String url, final Map<String, String> headers, final HttpCallback callback, final Body body) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = open(url);
					if (headers != null) {
						for (Map.Entry<String, String> header : headers.entrySet()) {
							// These are set before the body is built, so a Content-Type set by the
							// body replaces one given here.
							connection.setRequestProperty(header.getKey(), header.getValue());
						}
					}
					byte[] data = body.build(connection);
					// Must come before getOutputStream; it sends the exact Content-Length and
					// streams the bytes instead of buffering them a second time.
					connection.setFixedLengthStreamingMode(data.length);
					OutputStream out = connection.getOutputStream();
					try {
						out.write(data);
					} finally {
						out.close();
					}
					deliver(connection, callback);
				} catch (IOException | RuntimeException e) {
					// Also reached by failures inside deliver, such as a read timeout on the
					// reply.
					failure(callback, e);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
					// Runs in finally, after onSuccess or onFailure, so onFinish is last on every
					// path.
					finish(callback);
				}
			}
		}, THREAD_NAME);
		// Daemon, so a pending request does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setConnectTimeout(timeoutMs);
		connection.setReadTimeout(timeoutMs);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setUseCaches(false);
		return connection;
	}

	/**
	 * Reads the reply and calls onSuccess for 2xx, else onFailure with the body.
	 */
	private static void deliver(HttpURLConnection connection, HttpCallback callback) throws IOException {
		int code = connection.getResponseCode();
		// Codes below 400 are read from the input stream, others from the error stream, which may
		// be null.
		InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
		String body = readBody(in);
		if (code >= 200 && code < 300) {
			if (callback != null) {
				// A throwing onSuccess is only logged; otherwise the outer catch would also report
				// it as a failure.
				try {
					callback.onSuccess(body);
				} catch (Throwable t) {
					Log.e(AppConstants.TAG, "HTTP callback onSuccess failed", t);
				}
			}
		} else {
			// Every code outside 2xx, including 3xx, fails with "HTTP <code>" and the reply body.
			failure(callback, new IOException("HTTP " + code), body);
		}
	}

	private static void failure(HttpCallback callback, Throwable error) {
		failure(callback, error, null);
	}

	private static void failure(HttpCallback callback, Throwable error, String body) {
		if (callback == null) {
			return;
		}
		try {
			callback.onFailure(error, body);
		} catch (Throwable t) {
			Log.e(AppConstants.TAG, "HTTP callback onFailure failed", t);
		}
	}

	private static void finish(HttpCallback callback) {
		if (callback == null) {
			return;
		}
		try {
			callback.onFinish();
		} catch (Throwable t) {
			Log.e(AppConstants.TAG, "HTTP callback onFinish failed", t);
		}
	}

	/**
	 * Reads the stream as UTF-8 text; "" when there is none.
	 */
	private static String readBody(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StreamUtils.copy(in, out);
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

	private static void writeMultipart(OutputStream out, RequestParams params, String boundary) throws IOException {
		for (Map.Entry<String, String> field : params.getFields().entrySet()) {
			writeAscii(out, "--" + boundary + "\r\n");
			writeUtf8(out, "Content-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n");
			writeUtf8(out, field.getValue());
			writeAscii(out, "\r\n");
		}
		for (RequestParams.FilePart file : params.getFiles()) {
			writeAscii(out, "--" + boundary + "\r\n");
			writeUtf8(out, "Content-Disposition: form-data; name=\"" + file.name + "\"; filename=\"" + file.fileName + "\"\r\n");
			writeAscii(out, "Content-Type: " + file.contentType + "\r\n\r\n");
			try {
				// Each file stream is closed once copied, even on error, so these params can be
				// sent with their files only once.
				StreamUtils.copy(file.in, out);
			} finally {
				file.in.close();
			}
			writeAscii(out, "\r\n");
		}
		// The closing delimiter is the boundary followed by "--".
		writeAscii(out, "--" + boundary + "--\r\n");
	}

	private static void writeAscii(OutputStream out, String text) throws IOException {
		out.write(text.getBytes("US-ASCII"));
	}

	private static void writeUtf8(OutputStream out, String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
	}

	private static boolean isGzipped(byte[] data) {
		// 0x1f 0x8b are the two gzip magic bytes; data shorter than two bytes never counts as
		// gzip.
		return data.length >= 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b;
	}

	private static byte[] compress(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		GZIPOutputStream gzipStream = new GZIPOutputStream(out);
		gzipStream.write(data);
		// close() writes the gzip trailer; reading out before it would give a truncated stream.
		gzipStream.close();
		return out.toByteArray();
	}
}
