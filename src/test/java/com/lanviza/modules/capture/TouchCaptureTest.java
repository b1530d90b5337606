package com.lanviza.modules.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanviza.CollectorStub;
import com.lanviza.LanviZa;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Touch, gesture, key and focus recording, through the window callback of the activity. */
@RunWith(RobolectricTestRunner.class)
public class TouchCaptureTest {

	private CollectorStub collector;
	private Activity activity;
	private LinearLayout layout;

	@After
	public void tearDown() {
		LanviZa.stop();
		collector.close();
	}

	private <T extends View> T add(T view, int id, int height) {
		view.setId(id);
		// Every view is 200 px wide and stacks downward: 100, 100, 50, 50 and 150 px high.
		layout.addView(view, new LinearLayout.LayoutParams(200, height));
		return view;
	}

	private void touch(int action, View view, int dy, long downTime, long time) {
		int[] xy = new int[2];
		view.getLocationOnScreen(xy);
		// Touches land 50 px right and down from the view's top-left corner, shifted dy px
		// vertically; meta state 0.
		MotionEvent event = MotionEvent.obtain(downTime, time, action, xy[0] + 50, xy[1] + 50 + dy, 0);
		// Sent through the decor view so the window callback records it like a real touch.
		activity.getWindow().getDecorView().dispatchTouchEvent(event);
	}

	private void tap(View view, long sleepMs) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, view, 0, t, t);
		Thread.sleep(sleepMs);
		touch(MotionEvent.ACTION_UP, view, 0, t, t + 50);
		// Idling past the double-tap timeout keeps the next tap from joining this one as a double
		// tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
	}

	/** The stored events' data of the type, with "kind" (26) or "t" (3) of the given value. */
	private List<JSONObject> events(int type, String key, int value) throws Exception {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject event : collector.events(LanviZa.getHost().getSession().getSessionToken(), type, -1)) {
			// The default of -1 keeps data without the key from matching any value of 0 or more.
			if (event.getJSONObject("data").optInt(key, -1) == value) {
				found.add(event.getJSONObject("data"));
			}
		}
		return found;
	}

	/** The last interaction event of the kind, which must be on the view of that id. */
	private JSONObject last(int kind, String viewId) throws Exception {
		List<JSONObject> found = events(26, "kind", kind);
		// Fails with IndexOutOfBoundsException if no event of the kind was stored.
		JSONObject data = found.get(found.size() - 1);
		assertEquals(viewId, data.getString("viewId"));
		return data;
	}

	@Test
	public void gesturesFocusAndKeysBecomeInteractionAndInputEvents() throws Exception {
		collector = new CollectorStub("{\"app\":{\"options\":{\"video\":false,\"recordViewTree\":true}}}");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		Button pay = add(new Button(activity), android.R.id.button1, 100);
		pay.setText("Pay");
		Button secret = add(new Button(activity), android.R.id.button2, 100);
		secret.setText("Secret");
		EditText name = add(new EditText(activity), android.R.id.text1, 50);
		EditText mail = add(new EditText(activity), android.R.id.text2, 50);
		ScrollView list = add(new ScrollView(activity), android.R.id.list, 150);
		list.addView(new TextView(activity), new ScrollView.LayoutParams(200, 2000));
		activity.setContentView(layout);
		LanviZa.start(activity, "app", collector.endpoint());
		LanviZa.hideView(secret);
		// Touches sent before the callback is wrapped would not be recorded.
		CollectorStub.await("touch listener", 10000, () -> activity.getWindow().getCallback() instanceof TouchListener);
		shadowOf(Looper.getMainLooper()).idle();

		tap(pay, 0);
		tap(secret, 0);
		// Held past the long-press timeout, this one is expected as kind 8 below, not as a tap.
		tap(pay, ViewConfiguration.getLongPressTimeout() + 50);
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, pay, 0, t, t);
		touch(MotionEvent.ACTION_UP, pay, 0, t, t + 50);
		// The second down 150 ms after the first, with no idle between, makes the pair a double
		// tap. So only the first two presses count as kind 1.
		touch(MotionEvent.ACTION_DOWN, pay, 0, t + 150, t + 150);
		touch(MotionEvent.ACTION_UP, pay, 0, t + 150, t + 200);
		t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, list, 0, t, t);
		for (int i = 1; i <= 4; i++) {
			// Moves at -30, -60 and -90 px, then up at -120 px 40 ms after the down: 3000 px/s,
			// fast enough for a fling.
			touch(i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, list, -30 * i, t, t + 10 * i);
		}
		name.requestFocus();
		mail.requestFocus();
		View decor = activity.getWindow().getDecorView();
		// BACK is a system key and is recorded. A is not, so exactly one key event is expected.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		shadowOf(Looper.getMainLooper()).idle();
		LanviZa.getHost().getEventQueue().flush();
		CollectorStub.await("key event", 10000, () -> !events(3, "t", 1).isEmpty());

		// presses carry the view's id, text and (with the view tree option) xpath
		List<JSONObject> taps = events(26, "kind", 1);
		assertEquals(2, taps.size());
		assertEquals("Pay", taps.get(0).getString("label"));
		assertEquals("button1", taps.get(0).getString("viewId"));
		// Xpath indexes are 1-based, so the first Button is "Button[1]".
		assertTrue(taps.get(0).getJSONArray("locators").getJSONObject(0).getString("value").endsWith("/LinearLayout[1]/Button[1]"));
		// a hidden view is named by its id, never by its text
		assertEquals("button2", taps.get(1).getString("label"));
		assertFalse(collector.read(LanviZa.getHost().getSession().getSessionToken() + "/events.jsonl").contains("Secret"));
		last(8, "button1");
		last(9, "button1");
		assertNotNull(last(11, "list").getJSONObject("scroll").getJSONObject("fling"));
		last(7, "text1");
		last(10, "text2");

		// raw touches at video scale (0.5), and only system keys
		int[] xy = new int[2];
		pay.getLocationOnScreen(xy);
		boolean raw = false;
		for (JSONObject data : events(3, "t", 0)) {
			// Integer halving: a screen x of 151 is stored as 75.
			raw |= data.getInt("act") == MotionEvent.ACTION_DOWN && data.getInt("x") == (xy[0] + 50) / 2 && data.getInt("y") == (xy[1] + 50) / 2;
		}
		assertTrue(raw);
		List<JSONObject> keys = events(3, "t", 1);
		assertEquals(1, keys.size());
		assertEquals(KeyEvent.KEYCODE_BACK, keys.get(0).getInt("kc"));

		// no focus change is recorded while paused, and the stop takes the focus listener off
		int focus = events(26, "kind", 7).size() + events(26, "kind", 10).size();
		LanviZa.pauseRecording();
		name.requestFocus();
		LanviZa.resumeRecording();
		// This second key event marks that events after resume reached the collector, so the focus
		// count can be compared.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		LanviZa.getHost().getEventQueue().flush();
		CollectorStub.await("second key event", 10000, () -> events(3, "t", 1).size() == 2);
		assertEquals(focus, events(26, "kind", 7).size() + events(26, "kind", 10).size());
		LanviZa.stop();
		// Reads a private field of ViewTreeObserver, so it depends on the platform's field name.
		List<?> focusListeners = ReflectionHelpers.getField(decor.getViewTreeObserver(), "mOnGlobalFocusListeners");
		for (Object listener : focusListeners) {
			assertFalse(listener instanceof TouchListener);
		}
	}
}
