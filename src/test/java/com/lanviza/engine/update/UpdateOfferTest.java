package com.lanviza.engine.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanviza.CollectorStub;
import com.lanviza.LanviZa;
import com.lanviza.engine.SessionPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateOfferTest {

	private static final String OFFER = "{\"update\":{\"version\":\"2.0\",\"downloadUrl\":\"http://example.invalid/app.apk\"}}";

	private CollectorStub collector;
	private ActivityController<Activity> host;
	private String token;

	@After
	public void tearDown() {
		LanviZa.stop();
		if (collector != null) {
			collector.close();
		}
	}

	/**
	 * Starts with the stand-in's entry for the app; the host resumes after the start, as when the
	 * app starts the SDK in onCreate.
	 */
	private void start(String entry, boolean resumeHost) throws Exception {
		collector = new CollectorStub("{\"app-up\":" + entry + "}");
		host = Robolectric.buildActivity(Activity.class).create();
		LanviZa.start(host.get(), "app-up", collector.endpoint());
		if (resumeHost) {
			host.start().resume();
		}
		// Waits for the session first, so the empty synchronized block below can only enter once
		// the reply handling has released the host's lock.
		CollectorStub.await("session", 10000, () -> LanviZa.getHost().isSessionStarted());
		synchronized (LanviZa.getHost()) {
			// the reply is handled under this lock; after it, the offer's show is posted
		}
		// Runs the show that was posted under the lock, so the dialog exists before a test looks
		// for it.
		shadowOf(Looper.getMainLooper()).idle();
		// Read once the session has started; awaitEvent finds this session's events file through
		// it.
		token = LanviZa.getHost().getSession().getSessionToken();
	}

	/** Flushes the queue until the collector holds an event with that text. */
	private void awaitEvent(final String text) throws Exception {
		CollectorStub.await(text, 10000, () -> {
			// Flushing on each poll pushes queued events to the collector instead of waiting for
			// the queue's own timing.
			LanviZa.getHost().getEventQueue().flush();
			return collector.read(token + "/events.jsonl").contains(text);
		});
	}

	@Test
	public void offerShowsOnTheResumedActivityAndYesOpensTheDownloadUrl() throws Exception {
		start(OFFER, true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Would you like to download and install version 2.0?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping yes starts the view intent on the resumed host activity, so that is where it is
		// read.
		Intent view = shadowOf(host.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.invalid/app.apk", view.getDataString());
	}

	@Test
	public void declineIsReportedAndTheOfferIsNotMadeAgain() throws Exception {
		start(OFFER, true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		awaitEvent("{\"type\":16,\"reason\":2}");
		// A pause and resume gives the offer another chance to show; the shown count staying at 1
		// means the declined offer was not made again.
		host.pause().resume();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertNull(shadowOf(host.get()).getNextStartedActivity());
	}

	@Test
	public void anOfferThatCannotBeShownIsReportedWithItsStatus() throws Exception {
		String[][] cases = {
				{"{\"update\":{\"version\":\"2.0\"}}", "true", "7"}, // no download URL
				{"{\"update\":{\"downloadUrl\":\"http://example.invalid/app.apk\"}}", "true", "1"}, // no version
				{OFFER, "false", "0"}}; // no resumed activity
		for (String[] c : cases) {
			start(c[0], Boolean.parseBoolean(c[1]));
			awaitEvent("{\"type\":16,\"reason\":" + c[2] + "}");
			assertTrue(ShadowDialog.getShownDialogs().isEmpty());
			// Each case needs a fresh SDK and collector. Clearing collector keeps the @After
			// tearDown from closing the last one a second time.
			tearDown();
			collector = null;
		}
	}

	@Test
	public void ignoredUpdatesAreNeverOffered() throws Exception {
		// Drops OFFER's opening brace so the options go in front of the update entry in one
		// object.
		start("{\"options\":{\"ignore-auto-update\":true}," + OFFER.substring(1), true);
		host.pause().resume();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void anAppUpdatedSinceTheLastRunIsMarkedOnceAndItsBuildTimeKept() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A lastUpdateTime of 5000 is later than the stored 1000, so the app counts as updated
		// since the last run, and 5000 is the time kept afterwards.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = 5000;
		SessionPreferences.saveAutoUpdateInfo(app, 1000);
		start("{}", true);
		awaitEvent("{\"type\":15}");
		assertEquals(Long.valueOf(5000), SessionPreferences.getAutoUpdateTime(app));
	}
}
