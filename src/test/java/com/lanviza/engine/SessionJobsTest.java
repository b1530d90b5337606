package com.lanviza.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanviza.CollectorStub;
import com.lanviza.LanviZa;
import com.lanviza.SessionStateListener;
import com.lanviza.core.SessionHost;
import com.lanviza.e.network.ReportClientFactory;
import com.lanviza.events.Event;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

	private CollectorStub collector;
	private ActivityController<Activity> activity;
	/**
	 * The listener is called from an SDK thread while the test thread reads the list.
	 */
	private final List<Long> reached = new CopyOnWriteArrayList<Long>();
	private final SessionStateListener listener = new SessionStateListener() {
		@Override
		public void onSessionLengthReached(long seconds) {
			reached.add(seconds);
		}
	};

	@Before
	public void setUp() throws Exception {
		collector = new CollectorStub("{}");
	}

	@After
	public void tearDown() {
		LanviZa.stop();
		collector.close();
	}

	/** Starts from the first activity's onCreate, as an app does; returns the session token. */
	private String start() throws Exception {
		// Only onCreate runs before start, so the SDK sees onStart and onResume itself, as it
		// would in an app.
		activity = Robolectric.buildActivity(Activity.class).create();
		LanviZa.start(activity.get(), "app", collector.endpoint());
		LanviZa.addSessionStateListener(listener);
		activity.start().resume();
		return CollectorStub.awaitSession();
	}

	/** Flushes until the collector holds n events of the type (and meta type) under the token. */
	private List<JSONObject> stored(final String token, final int type, final int meta, final int n) throws Exception {
		CollectorStub.await(type + "/" + meta, 15000, () -> {
			// Each poll flushes, since a batch that is not full would otherwise wait.
			LanviZa.getHost().getEventQueue().flush();
			return collector.events(token, type, meta).size() >= n;
		});
		return collector.events(token, type, meta);
	}

	@Test
	public void heartbeatAndDeviceConfigurationOnce() throws Exception {
		String token = start();
		stored(token, 0, -1, 1);
		assertTrue(stored(token, 16, 37, 1).get(0).getJSONObject("data").has("statusBarHeight"));
		// Waits over a second so a later heartbeat would run, then checks that the device
		// configuration (16/37) was still sent only once.
		Thread.sleep(1200);
		LanviZa.getHost().getEventQueue().add(new Event(22));
		stored(token, 22, -1, 1);
		assertEquals(1, collector.events(token, 16, 37).size());
	}

	@Test
	public void backgroundAndForegroundMetaEvents() throws Exception {
		String token = start();
		activity.pause().stop();
		stored(token, 16, 4, 1);
		activity.start().resume();
		stored(token, 16, 5, 1);
		// Going to the background and back within the timeout keeps the same session.
		assertEquals(token, LanviZa.getHost().getSession().getSessionToken());
	}

	@Test
	public void backgroundPastTimeoutEndsSessionAndForegroundStartsNext() throws Exception {
		String token = start();
		LanviZa.setAttribute("plan", "gold");
		LanviZa.setUserId("user-1");
		for (int i = 0; i < 5; i++) {
			LanviZa.logStackTrace("trace " + i);
		}
		Session old = LanviZa.getHost().getSession();
		// A 300 ms timeout makes the backgrounded session expire within the wait below.
		old.setTimeout(300);
		activity.pause().stop();
		CollectorStub.await("expiry", 5000, () -> !old.isActive());
		stored(token, 16, 17, 1);
		// Expiry tells the length listeners once.
		assertEquals(1, reached.size());

		activity.start().resume();
		final SessionHost s = LanviZa.getHost();
		CollectorStub.await("next session", 10000, () -> s.getSession() != old && s.isSessionStarted());
		String next = s.getSession().getSessionToken();
		JSONObject request = new JSONObject(collector.read(next + "/start.json"));
		// The next session's start request carries the old token, the attributes, the user id and
		// the elapsed time.
		assertEquals(token, request.getString("sessionToken"));
		assertEquals("gold", new JSONObject(request.getString("attributes")).getString("plan"));
		assertTrue(request.has("elapsedTime"));
		assertEquals("user-1", new JSONObject(request.getString("userData")).getString("correlationId"));
		stored(next, 16, 18, 1);
		LanviZa.logStackTrace("after");
		// Five traces were logged in the old session; the new session's count starts again, so
		// this one is sent.
		assertEquals("after", stored(next, 16, 24, 1).get(0).getJSONObject("data").getJSONObject("data").getString("throwable"));
	}

	@Test
	public void sessionLengthLimitTellsListenersAndAddsMarker() throws Exception {
		// A limit of 2000 ends the session at the 2-second mark: the marker ts is 2.0 and the
		// listener receives 2.
		collector.setOptions("{\"app\":{\"options\":{\"sessionLengthLimit\":2000}}}");
		String token = start();
		JSONObject marker = stored(token, 16, 2, 1).get(0);
		assertEquals(2.0, marker.getDouble("ts"), 0);
		assertEquals(Collections.singletonList(2L), reached);
		assertFalse(LanviZa.getHost().isSessionStarted());
	}

	@Test
	public void startRequestAndReplyOptionsKeptForTheBuild() throws Exception {
		collector.setOptions("{\"app\":{\"options\":{\"eventBatchSize\":7}}}");
		String token = start();
		SessionHost s = LanviZa.getHost();
		JSONObject request = new JSONObject(collector.read(token + "/start.json"));
		assertEquals("app", request.getString("apiKey"));
		assertEquals("2", request.getString("sdkVersion"));
		assertEquals(s.getDeviceId(), request.getString("deviceId"));
		assertEquals(String.valueOf(s.getSessionStartTime()), request.getString("sessionStartTime"));
		assertEquals("false", request.getString("background"));
		assertTrue(request.getString("permissions").contains("android.permission.INTERNET"));
		// A first session has no earlier token or elapsed time to send.
		assertFalse(request.has("elapsedTime") || request.has("sessionToken"));
		assertEquals(7, s.getOptions().getEventBatchSize());
		// The token is stored under "previousSessionToken" followed by the app key.
		assertEquals(token, s.getContext().getSharedPreferences(SessionPreferences.PREFERENCES_NAME, 0)
				.getString("previousSessionTokenapp", null));
		LanviZa.stop();
		// An empty options reply keeps the batch size of 7 from the earlier reply.
		collector.setOptions("{}");
		start();
		assertEquals(7, LanviZa.getHost().getOptions().getEventBatchSize());
	}

	@Test
	public void stopAddsMetaEventAndEndsSession() throws Exception {
		String token = start();
		LanviZa.stop();
		assertFalse(LanviZa.getHost().isSessionStarted());
		stored(token, 16, 19, 1);
	}

	@Test
	public void pauseAndResumeMuteEveryListener() throws Exception {
		String token = start();
		Session session = LanviZa.getHost().getSession();
		assertFalse(session.isMuted());
		LanviZa.pauseRecording();
		assertTrue(session.isMuted());
		LanviZa.resumeRecording();
		assertFalse(session.isMuted());
		// Pausing and resuming each add a meta event (34, then 35).
		stored(token, 16, 34, 1);
		stored(token, 16, 35, 1);
	}

	@Test
	public void identityAndAttributesReachCollector() throws Exception {
		LanviZa.setUserId("user-1");
		assertTrue(LanviZa.setAttribute("plan", "gold"));
		String token = start();
		JSONObject request = new JSONObject(collector.read(token + "/start.json"));
		assertEquals("gold", new JSONObject(request.getString("attributes")).getString("plan"));
		assertEquals("user-1", new JSONObject(request.getString("userData")).getString("correlationId"));
		LanviZa.setUserId("user-2");
		CollectorStub.await("identity", 10000, () -> "user-2".equals(identity(token)));
		// Setting the same value again reports no change.
		assertFalse(LanviZa.setAttribute("plan", "gold"));
		LanviZa.setCorrelationId("corr-1", Collections.<String, Object>singletonMap("visits", 3));
		// The second correlation id is ignored; only corr-1 and its "visits" attribute reach the
		// collector.
		LanviZa.setCorrelationId("corr-2", Collections.<String, Object>singletonMap("other", 4));
		CollectorStub.await("correlation id", 10000, () -> "corr-1".equals(identity(token)));
		List<JSONObject> attributes = stored(token, 16, 20, 2);
		assertEquals(2, attributes.size());
		assertEquals("gold", attributes.get(0).getJSONObject("data").getString("plan"));
		// Attribute values are sent as strings: 3 becomes "3".
		assertEquals("3", attributes.get(1).getJSONObject("data").getString("visits"));
	}

	private String identity(String token) throws Exception {
		JSONObject identity = collector.get("sessions/" + token).optJSONObject("identity");
		return identity != null ? identity.getString("correlationId") : null;
	}

	@Test
	public void bareCollectorHostGetsSchemeAndPath() {
		Session session = new Session();
		session.start("t", new ReportClientFactory(), "127.0.0.1:9");
		session.quit();
		assertEquals("http://127.0.0.1:9/services/", session.getEndpoint().getBaseUrl());
	}

	@Test
	public void attributeLimits() {
		UserData user = new UserData(new SessionHost(new EventBuffer()));
		assertFalse(user.setAttribute(null, "v"));
		// Keys of 65 characters and values of 1025 characters are refused; at most 64 attributes
		// are kept.
		assertFalse(user.setAttribute(new String(new char[65]).replace('\0', 'k'), "v"));
		assertFalse(user.setAttribute("k", new String(new char[1025])));
		for (int i = 0; i < 64; i++) {
			assertTrue(user.setAttribute("k" + i, "v"));
		}
		assertFalse(user.setAttribute("k64", "v"));
		assertEquals(64, user.getAttributes().size());
	}

	@Test
	public void developerLogsAtMostFive() throws Exception {
		String token = start();
		LanviZa.logStackTrace("trace");
		for (int i = 0; i < 5; i++) {
			LanviZa.logException(new IllegalStateException("boom " + i));
		}
		// One trace and five exceptions are logged, but only the first five are sent: the last one
		// kept is "boom 3".
		List<JSONObject> logs = stored(token, 16, 24, 5);
		assertEquals(5, logs.size());
		JSONObject first = logs.get(0).getJSONObject("data").getJSONObject("data");
		assertEquals("trace", first.getString("throwable"));
		assertEquals("developer", first.getString("source"));
		assertTrue(logs.get(4).getJSONObject("data").getJSONObject("data").getString("throwable").contains("boom 3"));
	}

	@Test
	public void methodUseRecordedOncePerName() throws Exception {
		String token = start();
		Field buffer = LanviZa.class.getDeclaredField("methodUse");
		Field sent = EventBuffer.class.getDeclaredField("sent");
		buffer.setAccessible(true);
		sent.setAccessible(true);
		((Set<?>) sent.get(buffer.get(null))).clear();
		LanviZa.didLastSessionCrash();
		LanviZa.didLastSessionCrash();
		// Stopping flushes the queue so the method-use event reaches the collector.
		LanviZa.stop();
		int n = 0;
		for (JSONObject e : stored(token, 16, 27, 1)) {
			n += "didLastSessionCrash".equals(e.getJSONObject("data").getString("method")) ? 1 : 0;
		}
		assertEquals(1, n);
	}
}
