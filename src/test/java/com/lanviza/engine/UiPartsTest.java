package com.lanviza.engine;

import static android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
import static android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanviza.CollectorStub;
import com.lanviza.LanviZa;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.e.overlay.DraggableView;
import com.lanviza.e.overlay.FullscreenDialog;
import com.lanviza.g.k.StringsFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UiPartsTest {

	@Test
	public void stringTableFollowsTheDeviceLocale() {
		// Brazilian and European Portuguese differ by region; a locale with no table of its own
		// gets the default.
		String[][] cases = {{"he", "Hebrew"}, {"pt-rBR", "BrazilianPortuguese"}, {"pt-rPT", "Portuguese"},
				{"tr", "Turkish"}, {"fr", "French"}, {"de", "German"}, {"nl", "Dutch"}, {"es", "Spanish"}, {"ja", "Default"}};
		for (String[] c : cases) {
			RuntimeEnvironment.setQualifiers(c[0]);
			assertEquals(c[1] + "Strings", StringsFactory.forContext(RuntimeEnvironment.getApplication()).getClass().getSimpleName());
		}
	}

	@Test
	public void windowFlagsComeBackOnResumeAndTheFeedbackScreenGetsItsOwn() throws Exception {
		try (CollectorStub collector = new CollectorStub("{}")) {
			ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).create();
			LanviZa.start(c.get(), "app-ui", collector.endpoint());
			Window w = c.start().resume().get().getWindow();
			// A flag and a system UI setting made while resumed must come back after the pause
			// clears them.
			w.addFlags(FLAG_KEEP_SCREEN_ON);
			w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			c.pause();
			w.clearFlags(FLAG_KEEP_SCREEN_ON);
			w.getDecorView().setSystemUiVisibility(0);
			c.resume();
			assertEquals(FLAG_KEEP_SCREEN_ON, w.getAttributes().flags & FLAG_KEEP_SCREEN_ON);
			assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, w.getDecorView().getSystemUiVisibility());

			ProvideFeedbackActivity.setInput(null, null, null, null, null, 0, true, true, true, null);
			ActivityController<ProvideFeedbackActivity> f = Robolectric.buildActivity(ProvideFeedbackActivity.class).setup();
			Window fw = f.get().getWindow();
			// The feedback screen puts its own translucent-status flag back on each resume.
			fw.clearFlags(FLAG_TRANSLUCENT_STATUS);
			f.pause().resume();
			assertEquals(FLAG_TRANSLUCENT_STATUS, fw.getAttributes().flags & FLAG_TRANSLUCENT_STATUS);
		} finally {
			LanviZa.stop();
		}
	}

	private static void touch(View v, int action, int x, int y) {
		// Down time, event time and meta state are all 0.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void handleDraggedByAFingerMovesItsContentAfterThePressDelayAndSnapsToThirds() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout parent = new FrameLayout(a);
		View content = new View(a);
		DraggableView drag = new DraggableView(a);
		drag.setContent(content);
		parent.addView(content, new FrameLayout.LayoutParams(100, 100));
		parent.addView(drag);
		// The handle child is 100x100, so the grab at (50, 50) falls inside it.
		drag.getChildAt(0).setLayoutParams(new FrameLayout.LayoutParams(100, 100));
		a.setContentView(parent);
		shadowOf(Looper.getMainLooper()).idle();
		int[] xy = new int[2];
		parent.getLocationInWindow(xy);
		View root = a.getWindow().getDecorView();

		// as a device delivers them: to the window's root view
		touch(root, MotionEvent.ACTION_DOWN, xy[0] + 50, xy[1] + 50);
		// A move before the press delay does not drag.
		touch(root, MotionEvent.ACTION_MOVE, xy[0] + 150, xy[1] + 200);
		assertEquals(0f, content.getX(), 0f); // a quick tap does not move it
		Thread.sleep(210);
		touch(root, MotionEvent.ACTION_MOVE, xy[0] + 150, xy[1] + 200);
		// Finger at (150, 200) with the grab point at (50, 50) puts the content at (100, 150).
		assertEquals(100f, content.getX(), 0f); // the grab point stays under the finger
		assertEquals(150f, content.getY(), 0f);
		touch(root, MotionEvent.ACTION_UP, xy[0] + 150, xy[1] + 200);
		int w = parent.getWidth(), h = parent.getHeight();
		// On release the centre is snapped into a third; for 100x100 content centred in the middle
		// third, that is w / 2 - 50.
		assertEquals(w / 2 - 50, content.getX(), 0f); // middle third, centred
		assertEquals(h / 2 - 50, content.getY(), 0f); // middle third, centred
	}

	public static class KeyActivity extends Activity {
		KeyEvent lastKey;

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			lastKey = event;
			// Returning false still records the key the dialog passed on.
			return false;
		}
	}

	@Test
	public void fullSizeFullscreenDialogLetsTouchesAndKeysThroughToItsActivity() {
		KeyActivity a = Robolectric.buildActivity(KeyActivity.class).setup().get();
		a.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		View content = new TextView(a);
		// -1 by -1 is MATCH_PARENT in both directions, so the dialog covers the activity's window.
		FullscreenDialog dialog = new FullscreenDialog(a, content, new ViewGroup.LayoutParams(-1, -1));
		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		View screen = a.getWindow().getDecorView();
		assertEquals(screen.getWidth(), dialog.getWindow().getDecorView().getWidth());
		assertEquals(screen.getHeight(), dialog.getWindow().getDecorView().getHeight());
		int flags = dialog.getWindow().getAttributes().flags & (FLAG_NOT_TOUCH_MODAL | FLAG_NOT_FOCUSABLE | FLAG_DIM_BEHIND);
		// Not touch modal and not focusable, with no dimming, so touches and keys reach the
		// activity below.
		assertEquals(FLAG_NOT_TOUCH_MODAL | FLAG_NOT_FOCUSABLE, flags);
		assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, dialog.getWindow().getDecorView().getSystemUiVisibility());
		// The content is attached to the dialog's own window.
		assertSame(dialog.getWindow().getDecorView(), content.getRootView());
		KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		// A key sent to the dialog must reach the activity unchanged.
		dialog.dispatchKeyEvent(key);
		assertSame(key, a.lastKey);
		dialog.dismissAndRelease();
		assertFalse(dialog.isShowing());
	}
}
