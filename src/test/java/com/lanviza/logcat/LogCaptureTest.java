package com.lanviza.logcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanviza.CollectorStub;
import com.lanviza.LanviZa;
import com.lanviza.core.SessionHost;
import com.lanviza.events.Event;
import com.lanviza.utils.process.ProcessUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** LogcatReader / LogfileReader lines into LogMessageEvent, and the reader's process rules. */
@RunWith(RobolectricTestRunner.class)
public class LogCaptureTest {

	/** The lines stubs/logcat prints (pom.xml names the file for the test JVM). */
	private static final Path LINES = Paths.get(System.getenv("LANVIZA_LOGCAT_FILE"));
	/**
	 * Set as the shadow process pid, it makes this JVM count as the app's own process.
	 */
	private static final int JVM_PID = (int) ProcessHandle.current().pid();

	private CollectorStub collector;

	@Before
	public void setUp() throws Exception {
		collector = new CollectorStub("{}");
	}

	@After
	public void tearDown() throws Exception {
		LanviZa.stop();
		collector.close();
		// Empties the lines file so the next test's logcat read starts with no lines.
		Files.write(LINES, new byte[0]);
	}

	/** Starts the SDK and waits for stored events of the type (a meta event as 1000 + its type). */
	private List<JSONObject> startAndAwait(final int type) throws Exception {
		LanviZa.start(Robolectric.buildActivity(Activity.class).setup().get(), "app", collector.endpoint());
		final SessionHost s2 = LanviZa.getHost();
		final List<JSONObject> found = new ArrayList<>();
		CollectorStub.await("events of type " + type, 15000, () -> {
			s2.getEventQueue().flush();
			// Cleared on every poll, so found holds only the latest read and no copies from
			// earlier polls.
			found.clear();
			for (String line : collector.read(s2.getSession().getSessionToken() + "/events.jsonl").split("\n")) {
				// Splitting an empty file gives one empty string, which is skipped rather than
				// parsed.
				JSONObject e = line.isEmpty() ? null : new JSONObject(line);
				// A meta event keeps its own type under data. Adding 1000 keeps it apart from
				// plain types, so a meta event with data type 3 matches 1003.
				if (e != null && (e.getInt("type") == Event.META_TYPE ? 1000 + e.getJSONObject("data").getInt("type") : e.getInt("type")) == type) {
					found.add(e);
				}
			}
			return !found.isEmpty();
		});
		return found;
	}

	@Test
	public void logcatLinesOfThisProcessReachTheCollectorAtSessionTime() throws Exception {
		// Only the last line should arrive. The first is dropped by its tag, and the second
		// carries pid 1, not this process.
		Files.write(LINES, "D/dalvikvm: dropped by its tag\nI/Other(    1): another process\nI/LanviZaTest: hello\n".getBytes());
		ShadowProcess.setPid(JVM_PID);
		List<JSONObject> logs = startAndAwait(Event.LOG_TYPE);
		assertEquals(1, logs.size());
		assertEquals("{\"level\":\"I\",\"tag\":\"LanviZaTest\",\"text\":\"hello\"}", logs.get(0).getJSONObject("data").toString());
		double ts = logs.get(0).getDouble("ts");
		// ts is counted from the session, so a line read at start-up falls between 0 and 60.
		assertTrue("ts " + ts, ts >= 0 && ts < 60);
	}

	/** Slip 8: a logcat read that fails before any line tells the listener, so the log file is tried. */
	@Test
	public void whenLogcatFailsUnreadTheLogFileIsTriedAndThenReportedMissing() throws Exception {
		// Threads that existed before the start are left out, so only the reader this start
		// creates is interrupted.
		final Set<Thread> before = Thread.getAllStackTraces().keySet();
		new Thread(() -> {
			try {
				// Polls every 5 ms, up to 3000 rounds or about 15 s, and interrupts the new reader
				// thread once.
				for (int i = 0; i < 3000; i++) {
					for (Thread t : Thread.getAllStackTraces().keySet()) {
						if (t.getName().equals("lanviza-logcat-reader") && !before.contains(t)) {
							t.interrupt();
							return;
						}
					}
					Thread.sleep(5);
				}
			} catch (InterruptedException e) {
				// test over
			}
		}).start();
		startAndAwait(1000 + Event.META_TYPE_LOG_FILE_MISSING);
	}

	@Test
	public void onlyThisProcessesLinesAndEntriesAreParsed() throws Exception {
		LogcatReader logcat = new LogcatReader(null, 10);
		LogReader.LogObject line = logcat.parseLine("03-04 05:06:07.089 W/My Tag ( 42): text: more", "42");
		assertEquals("W|My Tag|text: more", line.level + "|" + line.tag + "|" + line.text);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// The logcat line has no year, so the current one is assumed.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(year + "-03-04 05:06:07.089").getTime(), line.timestamp);
		// The same line with pid 43 comes from another process. The banner line matches no entry,
		// so both give null.
		assertNull(logcat.parseLine("03-04 05:06:07.089 W/My Tag ( 43): text", "42"));
		assertNull(logcat.parseLine("--------- beginning of main", "42"));

		ByteBuffer entry = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN);
		// Little-endian header: a payload length of 10, a 0 short, pid 42, then 7, seconds 100 and
		// nanoseconds 250000000. That is 20 bytes, plus the 10-byte payload, for 30 in all.
		entry.putShort((short) 10).putShort((short) 0).putInt(42).putInt(7).putInt(100).putInt(250000000);
		// Priority 4 parses as "I", and the trailing newline is cut from the text. The timestamp
		// is 100 s plus 250000000 ns, which is 100250 ms.
		entry.put((byte) 4).put("Tag\0msg\n\0".getBytes());
		LogfileReader logfile = new LogfileReader(null);
		LogReader.LogObject parsed = logfile.parseEntry(entry.array(), 30, 42);
		assertEquals("I|Tag|msg|100250", parsed.level + "|" + parsed.tag + "|" + parsed.text + "|" + parsed.timestamp);
		assertNull(logfile.parseEntry(entry.array(), 30, 43));
	}

	@Test
	public void filterDropsNoiseByTagAndText() {
		DefaultLogEventFilter filter = new DefaultLogEventFilter();
		assertTrue(filter.accept("I", "App", "hello"));
		assertFalse(filter.accept("I", "dalvikvm", "hello"));
		assertFalse(filter.accept("I", "System.out", "propertyValue:false"));
		assertTrue(filter.accept("I", "App", "propertyValue:false"));
		assertFalse(filter.accept("I", "App", "[CDS]rx timeout: 5"));
		assertFalse(filter.accept("I", "libc-netbsd", "[getaddrinfo]: x"));
		assertTrue(filter.accept("I", "App", "[getaddrinfo]: x"));
	}

	/** LogReader kills stale logcat readers of the app's uid (ProcessUtils.isLogcatOfUid), never the app. */
	@Test
	public void readersKillAStaleLogcatOfTheUidButNeverTheAppItself() throws Exception {
		// exec -a names the process logcat, so its cmdline starts with "logcat" while it runs
		// sleep.
		Process stale = new ProcessBuilder("bash", "-c", "exec -a logcat sleep 60").start();
		try {
			final int pid = (int) stale.pid();
			int uid = (Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid");
			// Until exec has replaced bash, cmdline still reads bash.
			CollectorStub.await("exec", 5000, () -> new String(Files.readAllBytes(Paths.get("/proc/" + pid + "/cmdline"))).startsWith("logcat"));
			ShadowProcess.setUid(uid);
			ShadowProcess.setPid(pid);
			// With the shadow pid equal to the stale process, that process counts as the app
			// itself and is not matched.
			assertFalse(ProcessUtils.isLogcatOfUid(pid, uid));
			ShadowProcess.setPid(JVM_PID);
			assertFalse(ProcessUtils.isLogcatOfUid(pid, uid + 1));
			assertFalse(ProcessUtils.isLogcatOfUid(JVM_PID, uid));
			assertTrue(ProcessUtils.isLogcatOfUid(pid, uid));
			// Constructing a reader runs the stale-reader cleanup. The sleep ending within 5 s
			// shows it was killed.
			new LogfileReader(null);
			assertTrue(stale.waitFor(5, TimeUnit.SECONDS));
		} finally {
			// Ends the sleep if the reader did not.
			stale.destroy();
		}
	}
}
