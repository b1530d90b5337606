package com.lanviza.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanviza.CollectorStub;
import com.lanviza.LanviZa;
import com.lanviza.events.Event;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {

	private CollectorStub collector;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		collector = new CollectorStub("{}");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		LanviZa.stop();
		collector.close();
	}

	private String start() throws Exception {
		LanviZa.start(activity, "app", collector.endpoint());
		return CollectorStub.awaitSession();
	}

	private EventQueue queue() {
		return LanviZa.getHost().getEventQueue();
	}

	private static Event tagged(String tag) {
		// Type 22 events carry a tag so each one can be found in the stored order.
		return new Event(22, Collections.singletonMap("tag", tag));
	}

	/** Saved batch files of the app whose name holds the part. */
	private String[] saved(final String part) {
		// Batch files are named with the session token, or "anonymous-" when offline, and a
		// six-digit number such as ".000001".
		String[] names = activity.getFilesDir().list((dir, name) -> name.startsWith("lanviza-events.") && name.contains(part));
		return names != null ? names : new String[0];
	}

	/** Index of the tagged event among the stored type-22 events, -1 if absent. */
	private int indexOf(String token, String tag) throws Exception {
		List<JSONObject> events = collector.events(token, 22, -1);
		for (int i = 0; i < events.size(); i++) {
			if (tag.equals(events.get(i).getJSONObject("data").getString("tag"))) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void batchReachesCollectorUnderToken() throws Exception {
		String token = start();
		queue().add(tagged("a"));
		queue().flush();
		CollectorStub.await("event", 10000, () -> indexOf(token, "a") >= 0);
		JSONObject event = collector.events(token, 22, -1).get(0);
		double ts = event.getDouble("ts");
		// ts counts seconds from session start, so a fresh session is well under 60.
		assertTrue("session time in seconds: " + ts, ts >= 0 && ts < 60);
	}

	@Test
	public void failedBatchesAreSavedAndResentOldestFirst() throws Exception {
		String token = start();
		// With the collector closed, each flush fails and its batch is saved to disk.
		collector.close();
		queue().add(tagged("first"));
		queue().flush();
		CollectorStub.await("first file", 10000, () -> saved(token + ".000001").length == 1);
		queue().add(tagged("second"));
		queue().flush();
		CollectorStub.await("second file", 10000, () -> saved(token + ".000002").length == 1);
		collector.restart();
		// Waits until no file is left, so both files have been resent before their order is
		// checked.
		CollectorStub.await("resent", 20000, () -> indexOf(token, "second") >= 0 && saved(token).length == 0);
		assertTrue(indexOf(token, "first") >= 0 && indexOf(token, "first") < indexOf(token, "second"));
	}

	@Test
	public void offlineBatchesGoToDiskAndAreSentUnderTheNextToken() throws Exception {
		collector.close();
		LanviZa.start(activity, "app", collector.endpoint());
		// Offline there is no session token yet, so the file is saved as anonymous.
		CollectorStub.await("offline file", 10000, () -> saved(".anonymous-").length == 1);
		LanviZa.stop();
		// The stop writes one more file of its own.
		CollectorStub.await("file of the stop", 10000, () -> saved(".anonymous-").length == 2);
		// a second offline session numbers its batches after those on disk
		LanviZa.start(activity, "app", collector.endpoint());
		CollectorStub.await("second session's file", 10000, () -> saved(".anonymous-").length == 3);
		LanviZa.stop();
		CollectorStub.await("its stop's file", 10000, () -> saved(".anonymous-").length == 4);
		collector.restart();
		String token = start();
		// The four anonymous files are renamed to the new token and sent, so each of the two
		// offline sessions gives one of each counted event.
		CollectorStub.await("renamed and sent", 20000, () -> collector.events(token, 16, 19).size() == 2 && saved("").length == 0);
		assertEquals(2, collector.events(token, 16, 1).size());
	}

	@Test
	public void batchesFailingAfterStopAreSentAtNextStart() throws Exception {
		collector.setOptions("{\"app\":{\"options\":{\"eventBatchSize\":20}}}");
		final String old = start();
		// The heartbeat shows the old session is running before the collector goes down.
		CollectorStub.await("heartbeat", 10000, () -> collector.events(old, 0, -1).size() == 1);
		collector.close();
		// 30 events with a batch size of 20 make at least two batches.
		for (int i = 0; i < 30; i++) {
			queue().add(tagged("late"));
		}
		LanviZa.stop();
		// Split with limit -1 keeps trailing empty parts, so parts minus one is the number of
		// matches per file.
		CollectorStub.await("late batches on disk", 20000, () -> onDisk("\"late\"") == 30);
		collector.restart();
		final String token = start();
		CollectorStub.await("late events", 20000, () -> late(old) + late(token) == 30);
		// Unlike the anonymous batches, these stay under the token they were recorded with.
		assertEquals("all under the session they were recorded in", 30, late(old));
	}

	private int late(String token) throws Exception {
		return collector.events(token, 22, -1).size();
	}

	private int onDisk(String text) throws Exception {
		int n = 0;
		for (String name : saved("")) {
			n += new String(Files.readAllBytes(new File(activity.getFilesDir(), name).toPath()), "UTF-8").split(text, -1).length - 1;
		}
		return n;
	}

	@Test
	public void fullQueueAddsQueueFullEvent() throws Exception {
		collector.setOptions("{\"app\":{\"options\":{\"eventBatchSize\":5000}}}");
		String token = start();
		// 4200 events exceed the cap of 4096, so one queue-full event is expected and at most 4096
		// are kept.
		for (int i = 0; i < 4200; i++) {
			queue().add(new Event(22));
		}
		queue().flush();
		CollectorStub.await("queue full event", 20000, () -> collector.events(token, 16, 43).size() == 1);
		assertTrue(collector.events(token, 22, -1).size() <= 4096);
	}

	@Test
	public void wifiOnlyKeepsBatchesOnDiskUntilWifiConnects() throws Exception {
		collector.setOptions("{\"app\":{\"options\":{\"wifiOnly\":true}}}");
		String token = start();
		queue().add(tagged("a"));
		queue().flush();
		// With wifiOnly set and no wifi, the flushed batch is saved to disk instead of sent.
		CollectorStub.await("saved batch", 10000, () -> saved(token).length > 0);
		assertEquals(-1, indexOf(token, "a"));
		ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		CollectorStub.await("sent over wifi", 10000, () -> indexOf(token, "a") >= 0 && saved(token).length == 0);
	}
}
