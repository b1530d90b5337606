package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanviZaStartTest {

	private CollectorStub collector;

	@Before
	public void setUp() throws Exception {
		collector = new CollectorStub("{}");
	}

	@After
	public void tearDown() {
		// The SDK is stopped before the server it talks to is closed.
		LanviZa.stop();
		collector.close();
	}

	@Test
	public void startRequestCarriesAppTokenAndEventsReachTheIssuedToken() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LanviZa.start(activity, "app-token-1", collector.endpoint());
		// start returns before a token exists. isSessionStarted turns true only after the
		// collector's reply.
		CollectorStub.await("session token", 10000, () -> LanviZa.getHost().isSessionStarted());
		final String token = LanviZa.getHost().getSession().getSessionToken();
		// The server stores each start request under the token it issued.
		JSONObject start = new JSONObject(collector.read(token + "/start.json"));
		assertEquals("app-token-1", start.getString("appToken"));

		// Flush sends queued events now instead of waiting for the queue's own timing.
		LanviZa.getHost().getEventQueue().flush();
		CollectorStub.await("events", 10000, () -> collector.read(token + "/events.jsonl").length() > 0);
		// Non-null means the server knows the session. get returns null on 404.
		assertNotNull(collector.get("sessions/" + token));
	}
}
