package com.lanviza.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanviza.CollectorStub;
import com.lanviza.FeedbackOptions;
import com.lanviza.LanviZa;
import com.lanviza.engine.Session;
import com.lanviza.engine.feedback.ColorCircleButton;
import com.lanviza.engine.feedback.DrawingView;
import com.lanviza.engine.feedback.FeedbackHeaderView;
import com.lanviza.engine.feedback.ScreenshotView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	private CollectorStub collector;

	@After
	public void tearDown() {
		LanviZa.stop();
		if (collector != null) {
			collector.close();
		}
	}

	/** Starts the SDK from a white host activity that resumes after the start (the hooks see it). */
	private Activity startHost(String options) throws Exception {
		// Assigned first, so tearDown closes the collector even if a later step throws.
		collector = new CollectorStub(options);
		ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).create();
		FrameLayout white = new FrameLayout(c.get());
		white.setBackgroundColor(Color.WHITE);
		c.get().setContentView(white);
		// Must come between create and start().resume(), so that the lifecycle calls that follow
		// are observed by the SDK.
		LanviZa.start(c.get(), "app-fb", collector.endpoint());
		return c.start().resume().visible().get();
	}

	private static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v)) {
			out.add(type.cast(v));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			find(((ViewGroup) v).getChildAt(i), type, out);
		}
		return out;
	}

	private static <T extends View> List<T> find(Activity a, Class<T> type) {
		return find(a.getWindow().getDecorView(), type, new ArrayList<T>());
	}

	private static View withText(Activity a, String text) {
		for (TextView v : find(a, TextView.class)) {
			if (text.contentEquals(v.getText())) {
				return v;
			}
		}
		throw new AssertionError(text);
	}

	private static void idle() {
		// 100 ms of looper time runs posted and briefly delayed tasks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static void stroke(View v, int y) {
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 3; i++) {
			// A stroke at fixed y from x 60 through 130 to 200. All three events share one
			// timestamp.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 60 + 70 * i, y, 0));
		}
	}

	/**
	 * The header's third child is the send button. This index must follow the header layout.
	 */
	private static void send(Activity a) {
		((ViewGroup) find(a, FeedbackHeaderView.class).get(0)).getChildAt(2).performClick();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void drawnFeedbackReachesTheCollectorWithItsImage() throws Exception {
		final Activity host = startHost("{}");
		CollectorStub.await("session", 10000, () -> LanviZa.getHost().isSessionStarted());
		String token = LanviZa.getHost().getSession().getSessionToken();
		LanviZa.startFeedbackActivity(new FeedbackOptions());
		final Intent[] started = new Intent[1];
		// startFeedbackActivity only records the intent on the host. The activity is then built
		// from it by hand.
		CollectorStub.await("feedback screen", 5000, () -> (started[0] = shadowOf(host).getNextStartedActivity()) != null);
		final Activity fb = Robolectric.buildActivity(ProvideFeedbackActivity.class, started[0]).setup().get();
		idle();

		((View) withText(fb, "Edit/Remove screenshot").getParent()).performClick();
		idle();
		for (String label : new String[] {"Save", "Clear", "Close"}) {
			// The default screen is 320 dp wide, and each label must still fit on one line.
			assertEquals(label + " on one line at 320 dp", 1, ((TextView) withText(fb, label)).getLineCount());
		}
		// The screenshot fills x 50-220 of the board; red, then black again (the swatch re-arms).
		DrawingView board = find(fb, DrawingView.class).get(0);
		List<ColorCircleButton> swatches = find(fb, ColorCircleButton.class);
		// The pixel checks below read swatch 2 as red and swatch 0 as black.
		swatches.get(2).setPressed(true);
		stroke(board, 20);
		swatches.get(0).setPressed(true);
		stroke(board, 60);
		withText(fb, "Save").performClick();
		find(fb, EditText.class).get(1).setText("It works");
		send(fb);

		CollectorStub.await("sent and closed", 10000, () -> fb.isFinishing());
		// Feedback files are numbered per session, so the first send is 1.json.
		File stored = new File(collector.store, token + "/sendFeedback/1.json");
		JSONObject feedback = new JSONObject(collector.read(token + "/sendFeedback/1.json"));
		assertEquals("It works", feedback.getJSONObject("fields").getString("description"));
		assertEquals(token, feedback.getJSONObject("fields").getString("sessionToken"));
		JSONObject image = feedback.getJSONArray("files").getJSONObject(0);
		assertEquals("screenshot", image.getString("name"));
		byte[] jpeg = Files.readAllBytes(new File(stored.getParentFile(), image.getString("file")).toPath());
		Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// x 130 is the stroke's middle, inside the 50-220 band. y 20 and 60 are the strokes, and y
		// 100, drawn on by neither, must read blue.
		int red = saved.getPixel(130, 20);
		assertTrue(Color.red(red) > 200 && Color.green(red) < 80);
		assertTrue(Color.red(saved.getPixel(130, 60)) < 80);
		assertTrue(Color.blue(saved.getPixel(130, 100)) > 200);
		assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "fr")
	public void emptyFormIsRefusedInTheDeviceLanguageAndSendStaysArmed() {
		// Input is set before the activity is built, so the form opens with it. Here nothing is
		// filled in.
		ProvideFeedbackActivity.setInput(null, null, null, null, null, 0, true, true, true, null);
		Activity fb = Robolectric.buildActivity(ProvideFeedbackActivity.class).setup().get();
		send(fb);
		// The second press also shows a toast, which proves a refused send leaves the button
		// armed.
		send(fb);
		assertEquals(2, ShadowToast.shownToastCount());
		// The fr qualifier makes the refusal come from the French resources.
		assertEquals("Merci de bien vouloir remplir le formulaire", ShadowToast.getTextOfLatestToast());
		assertFalse(fb.isFinishing());
	}

	@Test
	public void withoutSessionClearedFormGoesAnonymouslyAfterAFailedSendAndARotation() throws Exception {
		startHost("{"); // the stand-in fails the start: offline session
		CollectorStub.await("offline", 10000, () -> Session.ANONYMOUS_ID.equals(LanviZa.getHost().getSession().getSessionToken()));
		Map<String, String> tags = Collections.singletonMap("build", "42");
		// Title "Bug" and tag build=42 reach the stored fields below.
		ProvideFeedbackActivity.setInput(null, "Bug", null, tags, Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888), 0, true, true, true, null);
		ActivityController<ProvideFeedbackActivity> c = Robolectric.buildActivity(ProvideFeedbackActivity.class).setup();
		final Activity fb = c.get();
		// The second EditText is the description, as the stored fields confirm.
		find(fb, EditText.class).get(1).setText("typed");
		// assertSame below shows the activity handles the change itself instead of being
		// recreated.
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange();
		assertSame(fb, c.get());

		View thumbnail = (View) withText(fb, "Edit/Remove screenshot").getParent();
		thumbnail.performClick();
		withText(fb, "Clear").performClick();
		withText(fb, "Close").performClick();
		// Clear then Close removes the screenshot: the thumbnail and the editor are gone, and no
		// file is sent.
		assertEquals(View.GONE, thumbnail.getVisibility());
		assertEquals(View.GONE, find(fb, ScreenshotView.class).get(0).getVisibility());

		collector.close();
		// Waits until the server stops answering, so the first send fails.
		CollectorStub.await("collector down", 5000, () -> {
			try {
				return collector.get("sessions") == null;
			} catch (IOException e) {
				// A refused connection counts as down.
				return true;
			}
		});
		send(fb);
		final View sendButton = ((ViewGroup) find(fb, FeedbackHeaderView.class).get(0)).getChildAt(2);
		// Alpha back at 1 means the send button was armed again after the failed send.
		CollectorStub.await("send armed again", 10000, () -> sendButton.getAlpha() == 1f);
		// Same port and store, so the endpoint the SDK holds still reaches it.
		collector.restart();
		send(fb);
		CollectorStub.await("anonymous feedback", 10000, () -> fb.isFinishing());
		JSONObject feedback = new JSONObject(collector.read("anonymous/sendAnonymousFeedback/1.json"));
		// Field order is part of the check: title, description, tags, then an empty email.
		assertEquals("{\"title\":\"Bug\",\"description\":\"typed\",\"build\":\"42\",\"email\":\"\"}", feedback.getJSONObject("fields").toString());
		// The cleared screenshot sends no file.
		assertEquals(0, feedback.getJSONArray("files").length());
	}
}
