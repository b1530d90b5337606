package com.lanviza.modules.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Looper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanviza.CollectorStub;
import com.lanviza.LanviZa;
import com.lanviza.core.SessionHost;
import com.lanviza.events.Event;
import com.lanviza.modules.sensors.scheduledSensors.AnrSensor;
import com.lanviza.modules.sensors.scheduledSensors.ConnectivitySensor;
import com.lanviza.modules.sensors.scheduledSensors.NetworkThroughputSensor;
import com.lanviza.queue.EventQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** PeriodicSensorTask and the scheduled sensors. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorsTest.Traffic.class)
public class SensorsTest {

	/** ShadowTrafficStats always gives -1; this one counts what the test sets. */
	@Implements(TrafficStats.class)
	public static class Traffic {
		/**
		 * Static so the static shadow methods can read them; setUp zeroes them because they
		 * outlive each test.
		 */
		static long rx, tx;

		@Implementation
		protected static long getUidRxBytes(int uid) {
			return rx;
		}

		@Implementation
		protected static long getUidTxBytes(int uid) {
			return tx;
		}
	}

	private CollectorStub collector;
	private Application app;

	@Before
	public void setUp() throws Exception {
		collector = new CollectorStub("{\"tree\":{\"options\":{\"recordViewTree\":true}}}");
		app = RuntimeEnvironment.getApplication();
		Traffic.rx = Traffic.tx = 0;
	}

	@After
	public void tearDown() {
		LanviZa.stop();
		collector.close();
	}

	/** Waits until the stored events hold every type given (meta events as 1000 + their type). */
	private Map<Integer, List<JSONObject>> await(int... types) throws Exception {
		final SessionHost s2 = LanviZa.getHost();
		final Map<Integer, List<JSONObject>> byType = new HashMap<>();
		CollectorStub.await("event types", 15000, () -> {
			// Flushed on every poll so events collected since the last poll are sent.
			s2.getEventQueue().flush();
			// Rebuilt from the whole file each poll, so an earlier partial read leaves nothing
			// stale.
			byType.clear();
			for (String line : collector.read(s2.getSession().getSessionToken() + "/events.jsonl").split("\n")) {
				if (!line.isEmpty()) {
					JSONObject e = new JSONObject(line);
					int type = e.getInt("type");
					if (type == Event.META_TYPE) {
						// Meta events are keyed by 1000 plus their inner type, so meta type 13 is
						// 1013 and cannot clash with event type 13.
						type = 1000 + e.getJSONObject("data").getInt("type");
					}
					// Data may be null; optJSONObject stores it as null rather than throwing.
					byType.computeIfAbsent(type, k -> new ArrayList<>()).add(e.optJSONObject("data"));
				}
			}
			for (int t : types) {
				if (!byType.containsKey(t)) {
					return false;
				}
			}
			return true;
		});
		return byType;
	}

	@Test
	public void everySensorReachesTheCollector() throws Exception {
		ShadowProcess.setPid((int) ProcessHandle.current().pid());
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE);
		// 100 blocks with 10 available, at 4096 bytes per block: total 409600 and available 40960,
		// as asserted below.
		ShadowStatFs.registerStats("/sdcard", 100, 20, 10);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, Activity.class);
		// The top task is this app's activity, so type 10 reports this package name.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		LanviZa.start(Robolectric.buildActivity(Activity.class).setup().get(), "tree", collector.endpoint());
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A call state set before the listener is registered would not be heard.
		CollectorStub.await("phone listener", 10000, () -> shadowOf(tm).getListener() != null);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// A default SignalStrength gives the rssi of -127 asserted below.
		shadowOf(tm).setSignalStrength(ReflectionHelpers.callConstructor(SignalStrength.class));
		Location location = new Location("gps");
		location.setLatitude(1.5);
		location.setLongitude(2.5);
		location.setAccuracy(3);
		LanviZa.setLocation(location);
		Traffic.rx = 100;
		Traffic.tx = 50;

		Map<Integer, List<JSONObject>> byType = await(2, 6, 8, 10, 12, 13, 14, 19, 20, 21, 23, 1013);
		assertTrue(byType.get(2).get(0).getLong("private") > 0);
		assertEquals("{\"accuracy\":3,\"lat\":1.5,\"long\":2.5}", byType.get(6).get(0).toString());
		assertEquals(app.getPackageName(), byType.get(10).get(0).getString("packageName"));
		assertEquals(TelephonyManager.CALL_STATE_RINGING, byType.get(12).get(0).getInt("state"));
		// Totals start at 0 in setUp, so the reported traffic is exactly the 100 and 50 set above.
		assertEquals("{\"tx\":50,\"rx\":100}", byType.get(13).get(0).toString());
		assertTrue(byType.get(14).get(0).getLong("threads") > 0);
		assertEquals(-127, byType.get(19).get(0).getInt("rssi"));
		assertEquals("[{\"path\":\"\\/sdcard\",\"available\":40960,\"total\":409600}]",
				byType.get(21).get(0).getJSONArray("disksList").toString());
		assertTrue(byType.get(23).get(0).has("viewNode"));
	}

	@Test
	public void sensorsWithoutTheirPermissionOrOptionAreLeftOut() throws Exception {
		LanviZa.start(Robolectric.buildActivity(Activity.class).setup().get(), "plain", collector.endpoint());
		CollectorStub.await("session", 10000, () -> LanviZa.getHost().isSessionStarted());
		Map<Integer, List<JSONObject>> byType = await(20, 1009, 1010);
		assertNull(byType.get(19));
		assertNull(byType.get(23));
		assertNull(shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getListener());
	}

	private static List<JSONObject> pending(EventQueue q) {
		List<JSONObject> out = new ArrayList<>();
		// Reads the private pending list, so events are checked without being flushed.
		for (Event e : ReflectionHelpers.<List<Event>>getField(q, "pending")) {
			out.add(e.toJSONObject().optJSONObject("data"));
		}
		return out;
	}

	@Test
	public void anrIsReportedOnceWithTheMainThreadStackAndNotAfterACrash() throws Exception {
		final boolean[] crashed = {true};
		EventQueue q = new EventQueue();
		AnrSensor anr = new AnrSensor(q, new AnrSensor.AnrSensorStateProvider() {
			public boolean hasAppCrashed() {
				return crashed[0];
			}

			public long getSessionStartTime() {
				return 0;
			}
		});
		// The last tick 5 s ago makes collect see the main thread as stalled.
		ReflectionHelpers.callInstanceMethod(anr, "setLastTick",
				ClassParameter.from(long.class, System.currentTimeMillis() - 5000));
		anr.collect();
		assertEquals(0, pending(q).size());
		crashed[0] = false;
		anr.collect();
		// A second collect during the same stall adds no second report.
		anr.collect();
		List<JSONObject> events = pending(q);
		assertEquals(1, events.size());
		assertEquals(Event.META_TYPE_APP_NOT_RESPONDING, events.get(0).getInt("type"));
		String main = Looper.getMainLooper().getThread().getName();
		JSONArray threads = events.get(0).getJSONArray("data");
		String stack = null;
		for (int i = 0; i < threads.length(); i++) {
			if (main.equals(threads.getJSONObject(i).getString("name"))) {
				stack = threads.getJSONObject(i).getString("stacktrace");
			}
		}
		// The test runs on the main looper's thread, so its stack holds this method; the message
		// shows the stack when it fails.
		assertTrue(stack, stack.contains("SensorsTest.anrIs"));
	}

	@Test
	public void connectivityIsReportedOnlyWhenItChanges() throws Exception {
		EventQueue q = new EventQueue();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		ConnectivitySensor sensor = new ConnectivitySensor(q, cm);
		sensor.collect();
		shadowOf(cm).setActiveNetworkInfo(null);
		sensor.collect();
		// Two entries, the starting state and the change; the collect with no change adds none.
		assertEquals("[{\"type\":13}, {\"type\":14}]", pending(q).toString());
		// the sensor of a next session reports the state it starts in
		EventQueue next = new EventQueue();
		new ConnectivitySensor(next, cm);
		assertEquals("[{\"type\":14}]", pending(next).toString());
	}

	/** Slip 15: an absorbed overhead is not subtracted again. */
	@Test
	public void throughputAbsorbsTheOverheadOnce() throws Exception {
		EventQueue q = new EventQueue();
		NetworkThroughputSensor sensor = new NetworkThroughputSensor(q);
		// With 800 of rx overhead and deltas 500, 1000 and 1000: 500 is absorbed (0 reported, 300
		// left), then 1000 - 300 = 700, then 1000 in full.
		sensor.addOverheadRxTx(800, 0);
		long[] totals = {500, 1500, 2500};
		for (long rx : totals) {
			Traffic.rx = rx;
			sensor.collect();
		}
		assertEquals("[{\"tx\":0,\"rx\":0}, {\"tx\":0,\"rx\":700}, {\"tx\":0,\"rx\":1000}]", pending(q).toString());
	}
}
