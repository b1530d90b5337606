package com.lanviza.modules.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.lanviza.CollectorStub;
import com.lanviza.LanviZa;
import com.lanviza.crash.CrashHandlerInstaller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** Hidden views in stored frames (legacy, PixelCopy and WebView paths): real pixels, so NATIVE. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HiddenViewsTest {

	private CollectorStub collector;
	private Activity activity;
	private FrameLayout content;
	private View hidden, shown;
	private EditText password, pin, webField;
	private File screens;

	@Before
	public void setUp() {
		// crashDispatched is static and outlives a test, so each test starts with it false.
		ReflectionHelpers.setStaticField(CrashHandlerInstaller.class, "crashDispatched", false);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		content = new FrameLayout(activity);
		// Red is what a hidden view should leave showing in a frame.
		content.setBackgroundColor(Color.RED);
		activity.setContentView(content);
	}

	@After
	public void tearDown() {
		LanviZa.stop();
		collector.close();
	}

	private <T extends View> T add(T view, int color, int top) {
		view.setBackgroundColor(color);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(100, 100);
		lp.topMargin = top;
		// Green views sit at x 150, beside the blue one at x 0 rather than over it.
		lp.leftMargin = color == Color.GREEN ? 150 : 0;
		content.addView(view, lp);
		return view;
	}

	/** A white field with black text, not shown as dots. */
	private EditText field(int inputType, int left, int top) {
		EditText field = add(new EditText(activity), Color.WHITE, top);
		((FrameLayout.LayoutParams) field.getLayoutParams()).leftMargin = left;
		field.setInputType(inputType);
		// With no transformation method the text is drawn as plain "MMMM", not dots, so unmasked
		// text shows as black pixels.
		field.setTransformationMethod(null);
		field.setText("MMMM");
		field.setTextColor(Color.BLACK);
		return field;
	}

	/** A hidden blue box, a green box beside it, a password field below, a PIN field and a web form field. */
	private void addViews() {
		hidden = add(new View(activity), Color.BLUE, 100);
		shown = add(new View(activity), Color.GREEN, 100);
		password = field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0, 250);
		// The PIN and web fields at x 200 stay clear of the boxes and the password field.
		pin = field(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 200, 0);
		webField = field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT, 200, 250);
	}

	private void start(String options) throws Exception {
		collector = new CollectorStub("{\"app\":{\"options\":" + options + "}}");
		LanviZa.start(activity, "app", collector.endpoint());
		LanviZa.hideView(hidden);
	}

	/** Runs the main looper, with draws and time for the PixelCopy path, until n frames are stored. */
	private String[] run(long ms, int n) throws Exception {
		View decor = activity.getWindow().getDecorView();
		CollectorStub.await("session token", 10000, () -> LanviZa.getHost().isSessionStarted());
		// Frames are stored under the session token, so the path is known only after the session
		// starts.
		screens = new File(collector.store, LanviZa.getHost().getSession().getSessionToken() + "/screens");
		String[] names = null;
		// Stops at n frames or after ms; names stays null if no frame directory ever appears.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && (names == null || names.length < n); ) {
			// Each round dispatches a draw, which the PixelCopy path waits for, and moves the
			// looper clock 100 ms.
			decor.getViewTreeObserver().dispatchOnDraw();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Real time lets work off the main looper store its file.
			Thread.sleep(50);
			names = screens.list((dir, name) -> name.endsWith(".jpg"));
		}
		return names;
	}

	/** The newest of n stored frames. */
	private Bitmap frame(int n) throws Exception {
		String[] names = run(10000, n);
		int last = 0;
		for (String name : names) {
			// Frame files are named by sequence number, so the largest is the newest.
			last = Math.max(last, Integer.parseInt(name.split("\\.")[0]));
		}
		byte[] jpeg = Files.readAllBytes(new File(screens, last + ".jpg").toPath());
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	/** The frame's color at an offset from the view's corner is near the given one (frames at videoScaling 1). */
	private static boolean near(Bitmap frame, View view, int dx, int dy, int color) {
		int[] xy = new int[2];
		view.getLocationOnScreen(xy);
		// Screen coordinates index the frame directly only at videoScaling 1.
		int c = frame.getPixel(xy[0] + dx, xy[1] + dy);
		// A summed channel difference under 60 allows for JPEG loss.
		return Math.abs(Color.red(c) - Color.red(color)) + Math.abs(Color.green(c) - Color.green(color))
				+ Math.abs(Color.blue(c) - Color.blue(color)) < 60;
	}

	/** Black pixels inside the view, off its edges. */
	private static int dark(Bitmap frame, View view) {
		int dark = 0;
		// The 5 px margin keeps the 100 by 100 view's edge pixels out of the count.
		for (int x = 5; x < 95; x++) {
			for (int y = 5; y < 95; y++) {
				dark += near(frame, view, x, y, Color.BLACK) ? 1 : 0;
			}
		}
		return dark;
	}

	@Test
	public void legacyFramesLeaveHiddenViewsOutAndPutTheUiBack() throws Exception {
		addViews();
		// a second window whose root carries the hidden tag, over the top left corner
		View overlay = new View(activity);
		overlay.setBackgroundColor(Color.GREEN);
		overlay.setTag("_tfhidden");
		activity.getWindowManager().addView(overlay, new WindowManager.LayoutParams(100, 100,
				WindowManager.LayoutParams.TYPE_APPLICATION, 0, 0));
		start("{\"video\":true,\"videoScaling\":1}");
		Bitmap frame = frame(1);

		assertTrue(near(frame, hidden, 50, 50, Color.RED));
		assertTrue(near(frame, shown, 50, 50, Color.GREEN));
		// The window tagged hidden is left out of the frame, so its green must not show.
		assertFalse(near(frame, overlay, 50, 80, Color.GREEN));
		assertEquals(0, dark(frame, password));
		assertEquals(0, dark(frame, pin));
		// A web edit field is not masked, so its black text stays in the frame.
		assertTrue(dark(frame, webField) > 0);
		// the restorers put the live UI back
		assertEquals(1f, hidden.getAlpha(), 0f);
		assertEquals(Color.BLACK, password.getCurrentTextColor());
	}

	@Test
	public void pixelCopyFramesPaintHiddenViewsAndHostRectsBlack() throws Exception {
		addViews();
		start("{\"video\":true,\"videoScaling\":1,\"pixelCopy\":true}");
		// the host's rects, set at start-up before the reply and the same before and after the
		// copy, are painted black too
		LanviZa.setRectsSource(consumer -> consumer.accept(new Rect[] {new Rect(150, 306, 250, 406)}));
		Bitmap frame = frame(1);
		assertTrue(near(frame, hidden, 50, 50, Color.BLACK));
		assertTrue(near(frame, password, 50, 50, Color.BLACK));
		assertTrue(near(frame, shown, 50, 50, Color.GREEN));
		// 200 px right of the password field's corner lies outside the field but inside the host's
		// rect.
		assertTrue(near(frame, password, 200, 50, Color.BLACK));
		assertTrue(near(frame, pin, 50, 50, Color.BLACK));
		// Unlike the password and PIN fields, the web field is not painted over.
		assertTrue(near(frame, webField, 90, 50, Color.WHITE));
	}

	@Test
	public void aCopyWithNoDrawInTimeTakesItsDrawListenerOff() throws Exception {
		start("{\"video\":true,\"pixelCopy\":true,\"captureInterval\":100}");
		Callable<Integer> drawListeners = () -> {
			// Reads the framework's private draw-listener list; null means no listener was ever
			// added.
			List<?> listeners = ReflectionHelpers.getField(activity.getWindow().getDecorView().getViewTreeObserver(), "mOnDrawListeners");
			return listeners == null ? 0 : listeners.size();
		};
		CollectorStub.await("a copy waiting for a draw", 10000, () -> drawListeners.call() > 0);
		// Pausing stops new copies. A listener still there after 1100 ms would belong to a copy
		// whose draw never came.
		LanviZa.pauseRecording();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(0, (int) drawListeners.call());
	}

	/**
	 * Answers each script later, as a page with its matches and a mutation count; a measure fails
	 * once the capture's observer is gone. Has a frame.
	 */
	static class Page extends WebView {
		String script;
		int mutations;
		boolean observed;

		Page(Context context) {
			super(context);
		}

		@Override
		public void evaluateJavascript(String script, ValueCallback<String> callback) {
			// The observer-install script gets null and turns observed on. Measure scripts get the
			// mutation count and the matches.
			boolean install = script.contains("new MutationObserver(");
			// '#a' matches two elements at the top, '#b' one at the bottom left, others one at 0,0-50,50
			String found = script.contains("'#a'") ? "[[0,0,40,40],[60,0,100,40]]" : script.contains("'#b'") ? "[[0,60,40,100]]" : "[[0,0,50,50]]";
			// Before the install, or after a disconnect, the answer is null, which fails the
			// measure.
			String answer = install || !observed ? "null" : "[[" + mutations + "]," + found + "]";
			// Keeps the last measure script so a test can check the selector in it.
			this.script = install ? this.script : script;
			observed = install || observed && !script.contains("disconnect()");
			// Answering through post makes the reply arrive later, not inside the call.
			post(() -> callback.onReceiveValue(answer));
		}

		@Override
		public void postVisualStateCallback(long requestId, VisualStateCallback callback) {
			// Completes at once, so a capture never waits on a page draw.
			callback.onComplete(requestId);
		}

		@Override
		public float getScale() {
			return 1;
		}

		@Override
		protected boolean setFrame(int left, int top, int right, int bottom) {
			// Sets the bounds directly, so position and size are those the layout params gave.
			mLeft = left;
			mTop = top;
			mRight = right;
			mBottom = bottom;
			return true;
		}
	}

	@Test
	public void webElementsMatchingAHiddenSelectorAreBlackedOut() throws Exception {
		Page page = add(new Page(activity), Color.TRANSPARENT, 100);
		page.mutations = 1;
		start("{\"video\":true,\"videoScaling\":1,\"captureInterval\":100}");
		// Added after the start. Its quotes must come out escaped in the script, as checked below.
		LanviZa.getHost().getCaptureContext().addEscapedText("[name='card']");
		// a page that changed during the capture gives no frame
		assertEquals(null, run(1000, 1));
		page.mutations = 0;
		Bitmap frame = frame(1);
		assertTrue(page.script.contains("querySelectorAll('[name=\\'card\\']')"));
		assertTrue(near(frame, page, 25, 25, Color.BLACK));
		// The only match covers 0,0-50,50, so at 75,75 the red background shows through the
		// transparent page.
		assertTrue(near(frame, page, 75, 75, Color.RED));
	}

	@Test
	public void everyMatchOfEverySelectorInEveryWebViewIsBlackedOut() throws Exception {
		Page first = add(new Page(activity), Color.TRANSPARENT, 100);
		Page second = add(new Page(activity), Color.TRANSPARENT, 250);
		first.mutations = 1;
		start("{\"video\":true,\"videoScaling\":1,\"captureInterval\":100}");
		LanviZa.getHost().getCaptureContext().addEscapedText("#a");
		LanviZa.getHost().getCaptureContext().addEscapedText("#b");
		// a change in the page that does not answer last gives no frame either
		assertEquals(null, run(1000, 1));
		first.mutations = 0;
		Bitmap frame = frame(1);
		for (Page page : new Page[] {first, second}) {
			assertTrue(near(frame, page, 20, 20, Color.BLACK));
			assertTrue(near(frame, page, 80, 20, Color.BLACK));
			assertTrue(near(frame, page, 20, 80, Color.BLACK));
			assertTrue(near(frame, page, 80, 80, Color.RED));
		}
	}
}
