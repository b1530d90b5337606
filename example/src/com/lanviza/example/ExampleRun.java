package com.lanviza.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanviza.LanviZa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs ExampleActivity under Robolectric for about 10 s: the SDK starts against the collector,
 * the user types and taps the button, then the app goes to the background and the SDK stops.
 * Not a test of the suite (its name keeps surefire off it); example/run.sh runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		// setup() drives create, start and resume, so the SDK's lifecycle callbacks count one
		// started activity.
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		ExampleActivity activity = controller.get();
		// This leaves time for the start reply, or the offline fallback, to give the session its
		// token; isSessionStarted is false until then.
		idle(5000);
		assertTrue("the session did not start", LanviZa.getHost().isSessionStarted());
		System.out.println("session " + LanviZa.getHost().getSession().getSessionToken());
		activity.name.setText("ada@example.com");
		activity.password.setText("secret");
		tap(activity.button);
		idle(5000);
		// Stopping the only started activity brings the started count to zero, which takes the
		// SDK's background path.
		controller.pause().stop();
		idle(1000);
		// The stop comes after the background step, so both the background and the stopped meta
		// events are recorded.
		LanviZa.stop();
		idle(1000);
	}

	/** A finger down and up on the view's centre, through the window as a device delivers it. */
	private static void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The position is in window coordinates because the events are dispatched to the root view
		// rather than to the button itself.
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Both events share the down time, and the up follows 50 ms later, so the pair reads as
		// one short tap.
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Runs the main looper for the given time. */
	private static void idle(long ms) throws InterruptedException {
		// This loop runs on wall-clock time rather than looper time, because the HTTP reply
		// arrives on another thread and posts back to the main looper while real time passes.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
