package com.lanviza.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;

import com.lanviza.AudioSample;
import com.lanviza.CollectorStub;
import com.lanviza.LanviZa;
import com.lanviza.queue.EventQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

	private CollectorStub collector;
	private Application app;
	private ActivityController<Activity> activity;

	@Before
	public void setUp() throws Exception {
		collector = new CollectorStub("{}");
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		LanviZa.stop();
		collector.close();
	}

	private String start() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup();
		LanviZa.start(activity.get(), "app", collector.endpoint());
		return CollectorStub.awaitSession();
	}

	private PackageInfo packageInfo() {
		// The package manager reads this same mutable object, so changes made here are what the
		// SDK sees.
		return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
	}

	@Test
	public void buildInfoUploadedWhenReplyAsks() throws Exception {
		String token = start();
		// The icon field stays null until the build-info upload that the reply asked for has
		// arrived.
		CollectorStub.await("build info", 10000, () -> !collector.get("sessions/" + token).getJSONObject("appInfo").isNull("icon"));
		JSONObject info = collector.get("sessions/" + token).getJSONObject("appInfo");
		assertTrue(info.getJSONArray("activities").toString().contains("com.lanviza.activities.ProvideFeedbackActivity"));
		assertTrue(info.getJSONArray("permissions").toString().contains("android.permission.INTERNET"));
		byte[] icon = Files.readAllBytes(new java.io.File(collector.store, "_apps/1/icon.png").toPath());
		// Bytes 1 to 3 of a PNG signature spell "PNG".
		assertEquals("PNG", new String(icon, 1, 3, "US-ASCII"));
	}

	private Intent battery(int level) {
		// With the scale at 100, the level is the battery percentage.
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100);
	}

	private void send(int level) {
		app.sendBroadcast(battery(level));
		// Broadcasts reach receivers only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void batteryEventsWhileRecordingAndRegistered() throws Exception {
		// A sticky broadcast sent before start is delivered when the receiver registers, so 42 is
		// reported without a new change.
		app.sendStickyBroadcast(battery(42));
		String token = start();
		// 43 arrives while resumed; 44 while paused (receiver off); 45 while recording is paused;
		// 46 after resuming.
		activity.pause().resume();
		send(43);
		activity.pause();
		send(44);
		activity.resume();
		LanviZa.pauseRecording();
		send(45);
		LanviZa.resumeRecording();
		send(46);
		final List<Integer> levels = new ArrayList<Integer>();
		CollectorStub.await("battery", 10000, () -> {
			LanviZa.getHost().getEventQueue().flush();
			levels.clear();
			for (JSONObject e : collector.events(token, 7, -1)) {
				levels.add(e.getJSONObject("data").getInt("level"));
			}
			return levels.contains(46);
		});
		assertTrue(levels.toString(), levels.containsAll(Arrays.asList(42, 43)));
		assertFalse(levels.toString(), levels.contains(44) || levels.contains(45));
		// Scale and present are sent along with the level in each battery event.
		JSONObject data = collector.events(token, 7, -1).get(0).getJSONObject("data");
		assertEquals(100, data.getInt("scale"));
		assertTrue(data.has("present"));
	}

	@Test
	public void manifestChecksReportMissingPermissionAndActivity() throws Exception {
		PackageInfo info = packageInfo();
		// No declared activities and a single requested permission; exactly one event each of meta
		// 30 and meta 32 is expected.
		info.activities = new ActivityInfo[0];
		info.requestedPermissions = new String[] {"android.permission.INTERNET"};
		info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
		String token = start();
		CollectorStub.await("manifest events", 10000, () -> {
			LanviZa.getHost().getEventQueue().flush();
			return collector.events(token, 16, 30).size() == 1 && collector.events(token, 16, 32).size() == 1;
		});
	}

	@Test
	public void manifestChecksQuietWhenDeclaredAndGranted() {
		PackageInfo info = packageInfo();
		// Marks every requested permission as granted, so neither check should add an event.
		Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
		EventQueue queue = new EventQueue();
		ManifestChecker checker = new ManifestChecker();
		checker.checkNetworkPermission(app, queue);
		checker.checkFeedbackActivity(app, queue);
		assertEquals(0, queue.getPendingEvents().size());
	}

	@Test
	public void audioSampleUploadedAsWav() throws Exception {
		String token = start();
		LanviZa.sendAudioSample(new AudioSample(1234L, new byte[] {1, 2, 3, 4}, 1, 1, 16, 8000));
		CollectorStub.await("audio", 10000, () -> collector.read(token + "/sendFile/1.json").length() > 0);
		JSONObject stored = new JSONObject(collector.read(token + "/sendFile/1.json"));
		JSONObject fields = stored.getJSONObject("fields");
		assertEquals(token, fields.getString("sessionToken"));
		assertEquals("1234", fields.getString("timestamp"));
		assertEquals("8000", fields.getString("sampleRate"));
		assertEquals("16", fields.getString("bitsPerSample"));
		JSONObject part = stored.getJSONArray("files").getJSONObject(0);
		assertEquals("samples", part.getString("name"));
		byte[] wav = Files.readAllBytes(new java.io.File(collector.store, token + "/sendFile/" + part.getString("file")).toPath());
		// 48 bytes is a 44-byte WAV header plus the 4 sample bytes; the last byte is the sample
		// value 4.
		assertEquals(48, wav.length);
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		assertEquals(4, wav[47]);
	}

	@Test
	public void sdkDetectorFindsLoadableMarkersOnly() {
		// Only the SDK's own marker class is loadable on the test classpath.
		assertEquals(Collections.singleton("lanviza-sdk"), new SdkDetector().getDetectedSdks());
	}
}
