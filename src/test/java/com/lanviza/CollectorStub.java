package com.lanviza;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Runs stubs/collector-server.js on a free loopback port with a fresh store folder, and reads
 * back what it stored.
 */
public class CollectorStub implements Closeable {

	public final int port;
	public final File store;
	public final File optionsFile;
	private Process process;

	public CollectorStub(String optionsJson) throws IOException {
		// Port 0 lets the OS pick a free port. The socket closes before node binds that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		store = Files.createTempDirectory("lanviza-store").toFile();
		// The options file sits beside the store, not in it, so read() never sees it as stored
		// data.
		optionsFile = new File(store.getParentFile(), store.getName() + "-options.json");
		// The options file must exist before the server process starts.
		setOptions(optionsJson);
		launch();
	}

	/** Starts the stand-in again after close(), on the same port and store (stored URLs stay valid). */
	public void restart() throws Exception {
		// Waiting for exit frees the port before the new process binds it.
		process.destroy();
		process.waitFor();
		launch();
	}

	private void launch() throws IOException {
		process = new ProcessBuilder("node", "stubs/collector-server.js", String.valueOf(port),
				store.getPath(), optionsFile.getPath()).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		// Blocks until the first output line. Stderr is merged, so a startup error shows up in the
		// exception.
		String line = out.readLine();
		if (line == null || !line.contains("listening")) {
			throw new IOException("collector stand-in did not start: " + line);
		}
	}

	public void setOptions(String optionsJson) throws IOException {
		Files.write(optionsFile.toPath(), optionsJson.getBytes(StandardCharsets.UTF_8));
	}

	public String endpoint() {
		return "http://127.0.0.1:" + port + "/";
	}

	/** GET of a read-only inspection path, as JSON (null on 404). */
	public JSONObject get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(endpoint() + path).openConnection();
		// getResponseCode sends the request. A 404 returns null before any body is read.
		if (c.getResponseCode() == 404) {
			return null;
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// InputStream.transferTo needs Java 9 or later.
			in.transferTo(body);
			return new JSONObject(body.toString("UTF-8"));
		}
	}

	/** A file of the store, as text ("" when absent). */
	public String read(String relativePath) throws IOException {
		File f = new File(store, relativePath);
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** Stored events of a session of this type; for meta events (16) only those of this data.type, unless -1. */
	public java.util.List<JSONObject> events(String token, int type, int metaType) throws Exception {
		java.util.List<JSONObject> found = new java.util.ArrayList<JSONObject>();
		String text = read(token + "/events.jsonl");
		// Only text up to the last newline is parsed, so a line still being written is left out.
		// Empty text yields no events.
		for (String line : text.substring(0, text.lastIndexOf('\n') + 1).split("\n")) {
			JSONObject e = line.isEmpty() ? null : new JSONObject(line);
			// With metaType 0 or above, an event of this type without a data object throws here.
			if (e != null && e.getInt("type") == type && (metaType < 0 || e.getJSONObject("data").getInt("type") == metaType)) {
				found.add(e);
			}
		}
		return found;
	}

	/**
	 * Waits until LanviZa's session has its token and its start reply was handled up to S-14 (the
	 * battery receiver is registered, so monitorBattery must be on); returns the token.
	 */
	public static String awaitSession() throws Exception {
		await("started session", 10000, () -> {
			// The battery receiver shows up only once the start reply has been handled that far.
			for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
				if (w.getIntentFilter().hasAction(android.content.Intent.ACTION_BATTERY_CHANGED)) {
					return LanviZa.getHost().isSessionStarted();
				}
			}
			return false;
		});
		return LanviZa.getHost().getSession().getSessionToken();
	}

	/** Polls until the condition holds, running the main looper meanwhile; fails after the timeout. */
	public static void await(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			// The main looper is idled only on the main thread. Other threads just poll.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			// A null result counts as false.
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	@Override
	public void close() {
		// destroy does not wait for exit. restart waits before relaunching.
		process.destroy();
	}
}
