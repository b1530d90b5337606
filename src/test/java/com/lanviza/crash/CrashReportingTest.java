package com.lanviza.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.lanviza.CollectorStub;
import com.lanviza.LanviZa;
import com.lanviza.modules.capture.ScreenshotDispatcher;
import com.lanviza.queue.EventQueue;
import com.lanviza.util.io.FileStorage;
import com.lanviza.utils.views.ScreenshotData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Crash handler, reports, pending items at the next begin, last-session flag. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {

	/**
	 * Collects every throwable the pre-install default handler receives, so the tests can count
	 * how often the crash handler chains to it.
	 */
	private final List<Throwable> chained = new ArrayList<>();
	private final Thread.UncaughtExceptionHandler previous = (t, e) -> chained.add(e);
	private Thread.UncaughtExceptionHandler saved;
	private CollectorStub collector;

	@Before
	public void setUp() throws Exception {
		collector = new CollectorStub("{}");
		// The JVM has no default handler; the installer chains to the one it finds.
		saved = Thread.getDefaultUncaughtExceptionHandler();
		// The installer chains to whatever default it finds, so this must be set before the SDK
		// starts; begin() then waits until the default is no longer this one.
		Thread.setDefaultUncaughtExceptionHandler(previous);
		newProcess();
		// The kept frame is static, so one left by an earlier test would otherwise be written by
		// this test's crash.
		setLastFrame(null);
	}

	@After
	public void tearDown() throws Exception {
		LanviZa.stop();
		collector.close();
		Thread.setDefaultUncaughtExceptionHandler(saved);
		newProcess();
		setLastFrame(null);
	}

	@Test
	public void crashIsReportedOnceThenChainedAndStopUninstalls() throws Exception {
		collector.setOptions("{\"app-c1\":{\"options\":{\"video\":false}}}");
		// An 8x8 frame is kept, but with video off the crash must not write it to disk.
		setLastFrame(new ScreenshotData(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), null));
		String token = begin("app-c1");
		// the next StatusReportTask run installs again: the chain must not point at itself
		CrashHandlerInstaller.install(LanviZa.getHost(), token);

		// The report guid comes from the key line in the message; the report asserted below
		// carries "key-1".
		RuntimeException boom = crash("boom\nCrashReporter Key: key-1");
		// The second install must not wrap the handler again: the old default is reached exactly
		// once for one crash.
		assertEquals(1, chained.size());
		assertSame(boom, chained.get(0));
		CollectorStub.await("report", 10000, () -> collector.read(token + "/crashes.jsonl").length() > 0);
		String[] reports = collector.read(token + "/crashes.jsonl").trim().split("\n");
		assertEquals(1, reports.length);
		JSONObject report = new JSONObject(reports[0]);
		assertTrue(report.getString("stackTrace").contains("RuntimeException: boom"));
		assertEquals("key-1", report.getString("guid"));
		// A report file is removed only after the collector has stored it.
		CollectorStub.await("sent report deleted", 10000, () -> count("lanviza-crashes", "crash-") == 0);
		// video off: the kept frame is not written
		assertEquals(0, count("", "lanviza-last-screenshot") + count("", "lanviza-screenshot-params"));

		LanviZa.stop();
		// Stopping puts the handler found at install back as the default.
		assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
	}

	@Test
	public void nextBeginSendsWhatTheCrashLeftAndAnswersTheLastSessionQueryOnce() throws Exception {
		collector.setOptions("{\"app-c2\":{\"options\":{\"video\":true,\"recordViewTree\":true}}}");
		String token1 = begin("app-c2");
		Robolectric.buildActivity(Activity.class).setup();
		CollectorStub.await("last frame", 10000, () -> ScreenshotDispatcher.getLastFrame() != null
				&& ScreenshotDispatcher.getLastFrame().getViewNode() != null);
		EventQueue queue = LanviZa.getHost().getEventQueue();
		// These 60 events are still queued when the crash hits; the next session must deliver all
		// 60 markers.
		for (int i = 0; i < 60; i++) {
			queue.addMetaEvent(77, "marker", i);
		}
		// as in a real crash, nothing gets out before the process dies
		collector.close();
		// These two readings bracket the crash; the last-session crash time asserted below must
		// fall between them.
		long before = System.currentTimeMillis();
		crash("boom");
		long after = System.currentTimeMillis();
		// The crash empties the queue into an events file named after the session token instead of
		// sending it.
		assertTrue(queue.getPendingEvents().isEmpty());
		assertTrue(count("", "lanviza-events." + token1) > 0);
		assertEquals(1, count("lanviza-crashes", "crash-"));
		assertEquals(1, count("", "lanviza-last-screenshot." + token1));
		assertEquals(1, count("", "lanviza-screenshot-params." + token1));
		assertEquals(1, count("", "lanviza-last-viewnode." + token1));

		LanviZa.stop();
		// Clears the installer statics as a real restart would, so the next begin reads only what
		// the crash left on disk.
		newProcess();
		collector.restart();
		String token2 = begin("app-c2");
		CollectorStub.await("pending report", 10000, () -> collector.read(token1 + "/crashes.jsonl").contains("boom"));
		// The crash-time frame is uploaded under seq 1000000, the same seq the view-tree event
		// below must carry.
		CollectorStub.await("crash-time image", 10000, () -> collector.read(token1 + "/screens/1000000.json").length() > 0);
		assertTrue(collector.read(token1 + "/screens/1000000.jpg").length() > 0);
		JSONObject shot = new JSONObject(collector.read(token1 + "/screens/1000000.json"));
		assertEquals(Activity.class.getName(), shot.getString("activity"));
		CollectorStub.await("view tree and batches", 20000, () -> {
			Set<Object> markers = new HashSet<>();
			for (JSONObject e : collector.events(token1, 16, 77)) {
				markers.add(e.getJSONObject("data").get("marker"));
			}
			boolean viewTree = false;
			for (JSONObject e : collector.events(token1, 23, -1)) {
				viewTree |= "1000000".equals(e.getJSONObject("data").opt("seq")) && e.getJSONObject("data").has("viewNode");
			}
			return viewTree && markers.size() == 60;
		});
		CollectorStub.await("files deleted", 20000, () -> count("lanviza-crashes", "crash-") == 0
				&& count("", "lanviza-last-") + count("", "lanviza-screenshot-params") + count("", "lanviza-events." + token1) == 0);
		// Only the first start request after a crash carries crashed "1".
		assertEquals("1", new JSONObject(collector.read(token2 + "/start.json")).getString("crashed"));
		assertTrue(LanviZa.didLastSessionCrash());
		long time = LanviZa.lastSessionCrashTime();
		assertTrue(time >= before && time <= after);

		LanviZa.stop();
		newProcess();
		String token3 = begin("app-c2");
		// The flag is answered once: a further begin without a crash reports no crash and sends no
		// crashed field.
		assertFalse(LanviZa.didLastSessionCrash());
		assertFalse(new JSONObject(collector.read(token3 + "/start.json")).has("crashed"));
	}

	@Test
	public void offlineCrashIsKeptWithoutTokenAndSentAsFieldsAtTheNextBegin() throws Exception {
		// With the collector down no report can be sent, so the crash file holds the report as
		// plain fields and no session token.
		collector.close();
		begin("app-c3");
		crash("boom");
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lanviza-crashes");
		assertTrue(FileStorage.readString(dir.listFiles()[0]).startsWith("{\"data\":{"));
		// A file that is not JSON must be dropped at the next begin rather than block the valid
		// report.
		FileStorage.writeString(new File(dir, "crash-0-broken"), "not json");
		assertEquals(2, count("lanviza-crashes", "crash-"));

		LanviZa.stop();
		newProcess();
		collector.restart();
		begin("app-c3");
		CollectorStub.await("anonymous report", 10000, () -> collector.read("anonymous/crashes.jsonl").contains("boom"));
		JSONObject report = new JSONObject(collector.read("anonymous/crashes.jsonl").trim());
		assertTrue(report.getString("stackTrace").contains("RuntimeException: boom"));
		// Without a key in the message a fresh guid is made; 36 characters is the length of a UUID
		// in its standard text form.
		assertEquals(36, report.getString("guid").length());
		// sent and broken reports are both gone
		CollectorStub.await("reports deleted", 10000, () -> count("lanviza-crashes", "crash-") == 0);
	}

	/** Starts the SDK; returns the session token once the crash handler is in place. */
	private String begin(String appToken) throws Exception {
		LanviZa.start(RuntimeEnvironment.getApplication(), appToken, collector.endpoint());
		CollectorStub.await("session", 10000, () -> LanviZa.getHost().isSessionStarted());
		CollectorStub.await("handler", 10000, () -> Thread.getDefaultUncaughtExceptionHandler() != previous);
		// An empty synchronized block only waits until the lock is free, so this returns once the
		// reply handler has finished.
		synchronized (LanviZa.getHost()) {
			// the reply handler holds this lock until its last step (S-17 makes the report sender)
		}
		return LanviZa.getHost().getSession().getSessionToken();
	}

	private static RuntimeException crash(String message) {
		RuntimeException boom = new RuntimeException(message);
		// Calls the handler directly on the test thread instead of throwing, so the test runner
		// survives the crash.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
		return boom;
	}

	private static int count(String dir, String prefix) {
		// list returns null when the directory does not exist; that counts as 0.
		String[] names = new File(RuntimeEnvironment.getApplication().getFilesDir(), dir).list((d, n) -> n.startsWith(prefix));
		return names == null ? 0 : names.length;
	}

	/** A new process starts with the installer's statics cleared (they leak between tests). */
	private static void newProcess() throws Exception {
		for (String name : new String[] {"crashDispatched", "listener", "previousHandler", "chainedHandler", "cleanupTask"}) {
			Field f = CrashHandlerInstaller.class.getDeclaredField(name);
			f.setAccessible(true);
			// crashDispatched is reset to FALSE and every other static to null, as in a freshly
			// loaded class.
			f.set(null, name.equals("crashDispatched") ? Boolean.FALSE : null);
		}
	}

	private static void setLastFrame(ScreenshotData frame) throws Exception {
		Field f = ScreenshotDispatcher.class.getDeclaredField("lastFrame");
		f.setAccessible(true);
		f.set(null, frame);
	}
}
