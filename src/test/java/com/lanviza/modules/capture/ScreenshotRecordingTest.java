package com.lanviza.modules.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.view.View;

import com.lanviza.CollectorStub;
import com.lanviza.LanviZa;
import com.lanviza.crash.CrashHandlerInstaller;
import com.lanviza.e.network.ServerSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Periodic recording, upload and resend, view tree; NATIVE, so a changed screen is a new frame. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotRecordingTest {

	private CollectorStub collector;
	private String token;
	private File screens;

	/** Static state that survives between tests: the crash flag and the cached wifi state. */
	@Before
	@After
	public void resetStatics() {
		// Reset before and after, since the last test sets the crash flag and any later test would
		// then get no frames.
		ReflectionHelpers.setStaticField(CrashHandlerInstaller.class, "crashDispatched", false);
		// Zeroing the check time keeps a wifi result read in one test from being reused by the
		// next.
		ReflectionHelpers.setStaticField(ServerSettings.class, "lastWifiCheckTime", 0L);
	}

	@After
	public void tearDown() {
		LanviZa.stop();
		collector.close();
	}

	private void start(String options) throws Exception {
		collector = new CollectorStub("{\"app\":{\"options\":" + options + "}}");
		LanviZa.start(RuntimeEnvironment.getApplication(), "app", collector.endpoint());
		CollectorStub.await("session token", 10000, () -> LanviZa.getHost().isSessionStarted());
		token = LanviZa.getHost().getSession().getSessionToken();
		// Frames of this session land here as "<seq>.jpg", or ".bin" when encrypted, each with a
		// "<seq>.json" beside it.
		screens = new File(collector.store, token + "/screens");
	}

	private ActivityController<Activity> show(int color) {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		controller.get().getWindow().getDecorView().setBackgroundColor(color);
		return controller;
	}

	private String[] frames(final String ext) {
		String[] names = screens.list((dir, name) -> name.endsWith(ext));
		// File.list gives null while the directory does not exist yet, before the first upload.
		names = names == null ? new String[0] : names;
		// Sorted by number, not text, since "10.jpg" would sort before "9.jpg". Every name must
		// start with an integer, or parseInt throws.
		Arrays.sort(names, (a, b) -> Integer.parseInt(a.split("\\.")[0]) - Integer.parseInt(b.split("\\.")[0]));
		return names;
	}

	private JSONObject params(String frame) throws Exception {
		// The params file shares the frame's number, so "7.jpg" reads "7.json".
		return new JSONObject(collector.read(token + "/screens/" + frame.split("\\.")[0] + ".json"));
	}

	private void awaitFrames(int count) throws Exception {
		CollectorStub.await(count + " frames", 10000, () -> frames(".jpg").length == count);
	}

	/** Still count frames after 1.2 s of running (a dozen capture intervals of 100 ms). */
	private void assertNoNewFrame(int count) throws Exception {
		long end = System.currentTimeMillis() + 1200;
		while (System.currentTimeMillis() < end) {
			// Polls in 100 ms steps so capture keeps running, and the count is checked only once
			// the full 1.2 s has passed.
			CollectorStub.await("idle", 100, () -> true);
			Thread.sleep(100);
		}
		assertEquals(count, frames(".jpg").length);
	}

	@Test
	public void framesAreUploadedInSequenceWithTheirViewTree() throws Exception {
		start("{\"video\":true,\"recordViewTree\":true,\"captureInterval\":100}");
		Activity activity = show(Color.RED).get();
		// marks the capture's tree apart from the view tree sensor's, whose registry hides nothing
		LanviZa.hideView(activity.findViewById(android.R.id.content));
		awaitFrames(1);
		// Only a changed screen makes a second frame, so the color change is what gives frame 2.
		activity.getWindow().getDecorView().setBackgroundColor(Color.BLUE);
		awaitFrames(2);

		String[] names = frames(".jpg");
		JSONObject first = params(names[0]);
		assertEquals(token, first.getString("sessionToken"));
		assertTrue(params(names[1]).getInt("seq") > first.getInt("seq"));
		// the frame's view tree reaches the collector as a type 23 event with the frame's seq
		LanviZa.getHost().getEventQueue().flush();
		CollectorStub.await("view tree", 10000, () -> collector.read(token + "/events.jsonl").contains("\"hidden\":true"));
		boolean found = false;
		for (String line : collector.read(token + "/events.jsonl").split("\n")) {
			JSONObject event = new JSONObject(line);
			found |= event.getInt("type") == 23 && event.getJSONObject("data").getInt("seq") == first.getInt("seq")
					&& line.contains("\"hidden\":true");
		}
		assertTrue(found);
	}

	@Test
	public void aFailedUploadIsResentEncryptedWithItsRetryCount() throws Exception {
		// A 16-byte key, so the decrypt below is AES-128 with the same bytes.
		byte[] key = new byte[16];
		start("{\"video\":true,\"captureInterval\":100,\"encryptionKey\":\"" + Base64.encodeToString(key, Base64.NO_WRAP) + "\"}");
		// a file where the stand-in keeps the frames makes it answer 500
		assertTrue(screens.createNewFile());
		show(Color.RED);
		// Flushed on every poll, as the failure event may be queued after the first check.
		CollectorStub.await("upload failure", 10000, () -> {
			LanviZa.getHost().getEventQueue().flush();
			return collector.read(token + "/events.jsonl").contains("Screenshot upload");
		});
		// With the file gone the directory can be made again, so the resend succeeds.
		assertTrue(screens.delete());
		CollectorStub.await("binary frame", 10000, () -> frames(".bin").length == 1);

		// An encrypted frame is stored only as ".bin", never as ".jpg".
		assertEquals(0, frames(".jpg").length);
		assertTrue(params(frames(".bin")[0]).getInt("retry") >= 1);
		byte[] body = Files.readAllBytes(new File(screens, frames(".bin")[0]).toPath());
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The body is a 16-byte IV followed by the CBC ciphertext.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(body, 0, 16));
		byte[] jpeg = cipher.doFinal(body, 16, body.length - 16);
		// FF D8 is the JPEG start-of-image marker, so decryption gave back a JPEG.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
	}

	@Test
	public void noFrameOffWifiWhilePausedThrottledMutedOrCrashed() throws Exception {
		start("{\"video\":true,\"wifiOnly\":true,\"captureInterval\":100}");
		ActivityController<Activity> controller = show(Color.RED);
		View decor = controller.get().getWindow().getDecorView();
		// With wifiOnly set and no wifi connected, no frame is taken.
		assertNoNewFrame(0);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		awaitFrames(1);

		// A paused activity gives no frame even though its screen changed.
		controller.pause();
		decor.setBackgroundColor(Color.BLUE);
		assertNoNewFrame(1);
		controller.resume();
		awaitFrames(2);
		// a view hidden while resumed holds captures off for 2 s from the next pause
		LanviZa.hideView(controller.get().findViewById(android.R.id.content));
		// The hold-off of 2 s outlasts the 1.2 s check, and frame 3 then has to come within the 10
		// s wait.
		controller.pause().resume();
		decor.setBackgroundColor(Color.CYAN);
		assertNoNewFrame(2);
		awaitFrames(3);

		LanviZa.pauseRecording();
		decor.setBackgroundColor(Color.GREEN);
		assertNoNewFrame(3);
		LanviZa.resumeRecording();
		awaitFrames(4);

		// Set by hand as if a crash had been sent; resetStatics clears it after the test.
		ReflectionHelpers.setStaticField(CrashHandlerInstaller.class, "crashDispatched", true);
		decor.setBackgroundColor(Color.YELLOW);
		assertNoNewFrame(4);
	}
}
