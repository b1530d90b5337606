package com.lanviza.modules.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import com.lanviza.CollectorStub;
import com.lanviza.LanviZa;
import com.lanviza.config.Options;
import com.lanviza.core.SessionHost;
import com.lanviza.crash.CrashHandlerInstaller;
import com.lanviza.engine.Session;
import com.lanviza.events.LogEvent;
import com.lanviza.events.PipelineStatsEvent;
import com.lanviza.utils.views.ScreenshotData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Screenshots on demand, frames from the host and the game-engine choice. */
@RunWith(RobolectricTestRunner.class)
public class OnDemandCaptureTest {

	private CollectorStub collector;
	private Activity activity;
	private File screens;

	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(CrashHandlerInstaller.class, "crashDispatched", false);
		// The global runnable is static. Clearing it before and after keeps an external capture
		// from one test out of the next.
		ScreenshotTask.setGlobalRunnable(null);
	}

	@After
	public void tearDown() {
		ScreenshotTask.setGlobalRunnable(null);
		LanviZa.stop();
		if (collector != null) {
			collector.close();
		}
	}

	private SessionHost start(String options, Runnable... rightAfterStart) throws Exception {
		collector = new CollectorStub("{\"app\":{\"options\":" + options + "}}");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.getWindow().getDecorView().setBackgroundColor(Color.RED);
		LanviZa.start(activity, "app", collector.endpoint());
		// These run before the session has started, as calls made right after the start would.
		for (Runnable call : rightAfterStart) {
			call.run();
		}
		CollectorStub.await("session token", 10000, () -> LanviZa.getHost().isSessionStarted());
		screens = new File(collector.store, LanviZa.getHost().getSession().getSessionToken() + "/screens");
		return LanviZa.getHost();
	}

	private String[] awaitFrames(final int n) throws Exception {
		CollectorStub.await(n + " frames", 10000, () -> {
			String[] names = screens.list((dir, name) -> name.endsWith(".jpg"));
			// Waits for exactly n, so a test does not pass on an older count.
			return names != null && names.length == n;
		});
		return screens.list((dir, name) -> name.endsWith(".jpg"));
	}

	@Test
	public void takeScreenshotUploadsOneFrame() throws Exception {
		SessionHost host = start("{\"video\":false}");
		LanviZa.takeScreenshot();
		String name = awaitFrames(1)[0];
		JSONObject params = new JSONObject(collector.read(host.getSession().getSessionToken()
				+ "/screens/" + name.replace(".jpg", ".json")));
		assertEquals(host.getSession().getSessionToken(), params.getString("sessionToken"));
		assertEquals(name.replace(".jpg", ""), params.getString("seq"));
	}

	@Test
	public void captureOnceHandsOverTheScreenOrNullAfterItsTimeout() throws Exception {
		SessionHost host = start("{\"video\":false,\"recordViewTree\":true}");
		final ScreenshotData[] got = new ScreenshotData[1];
		final boolean[] called = new boolean[1];
		ScreenshotDataCallback callback = data -> {
			got[0] = data;
			called[0] = true;
		};
		// the LEGACY path runs at once on the main thread
		ScreenshotTask.captureOnce(host, host, callback);
		View decor = activity.getWindow().getDecorView();
		// The full decor width shows that the window itself was captured.
		assertEquals(decor.getWidth(), got[0].getBitmap().getWidth());
		assertNotNull(got[0].getViewNode());

		// with an external capture, what it publishes (no session task runs, so through the static hook)
		final Bitmap published = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		LanviZa.setExternalCapture(() -> LanviZa.publishBitmap(published));
		ScreenshotTask.captureOnce(host, host, callback);
		// A height of 30 tells the published 40 by 30 bitmap apart from a window capture.
		assertEquals(30, got[0].getBitmap().getHeight());

		// an external capture that never publishes a bitmap: null once 3 s have passed
		LanviZa.setExternalCapture(() -> { });
		called[0] = false;
		ScreenshotTask.captureOnce(host, host, callback);
		// At 2.9 s the callback has not run. Another 0.2 s passes the 3 s limit, and it gets null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertFalse(called[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(called[0]);
		assertNull(got[0]);
	}

	private Bitmap newest(int n) throws Exception {
		int last = 0;
		for (String name : awaitFrames(n)) {
			last = Math.max(last, Integer.parseInt(name.replace(".jpg", "")));
		}
		byte[] jpeg = Files.readAllBytes(new File(screens, last + ".jpg").toPath());
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	private static Bitmap bitmap(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		return bitmap;
	}

	@Test
	public void bitmapsPublishedByTheHostAreUploaded() throws Exception {
		start("{\"video\":true,\"videoScaling\":1}");
		// Waits for the first video frame so the published bitmaps are frames 2 and 3.
		newest(1);
		// without an external capture the bitmap is sent at once
		LanviZa.publishBitmap(bitmap(40, 30));
		assertEquals(30, newest(2).getHeight());
		// with one, each capture runs it and takes what it publishes
		LanviZa.setExternalCapture(() -> LanviZa.publishBitmap(bitmap(30, 40)));
		// Heights 30 and 40 tell the 40 by 30 bitmap from the 30 by 40 one.
		assertEquals(40, newest(3).getHeight());
	}

	@Test
	public void externalCaptureSetRightAfterTheStartMakesTheFrames() throws Exception {
		start("{\"video\":true,\"videoScaling\":1}", () -> LanviZa.setExternalCapture(() -> LanviZa.publishBitmap(bitmap(30, 40))));
		assertEquals(40, newest(1).getHeight());
	}

	/** Stands in for the game engine's player view, whose runnable queue runs GL reads. */
	static class Player extends View {
		final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();

		Player(Context context) {
			super(context);
		}
	}

	@Test
	public void gameEngineCaptureIsJoinedFromTheChoiceToTheFrame() {
		// without the player class an app keeps the view engine, below API 26 too
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is static and shared. The finally block restores it so later code sees the real
		// level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
		try {
			CaptureManager manager = new CaptureManager(CaptureManager.CaptureMode.MULTIPLE_USE, new Options("{}"),
					null, new HiddenViewRegistry(), null);
			assertTrue(ReflectionHelpers.getField(manager, "strategy") instanceof ViewCaptureEngine);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}

		// UnityCapture: the engine's frame without a player view, else a GL read on the player's queue
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		final ScreenshotData[] got = new ScreenshotData[1];
		CaptureCallback callback = new TimedCaptureCallback(new SequenceInfo(), LogEvent.LOGCAT_SINK, data -> got[0] = data);
		UnityCapture unity = new UnityCapture(Player.class, () -> activity, new ViewCaptureEngine(new HiddenViewRegistry(), callback), callback);
		View[] roots = {activity.getWindow().getDecorView()};
		// With no Player in the hierarchy, the view engine's frame reaches the callback at once.
		unity.drawViews(roots, new PipelineStatsEvent(1));
		assertNotNull(got[0]);
		Player player = new Player(activity);
		activity.setContentView(player);
		unity.drawViews(roots, new PipelineStatsEvent(2));
		// With a Player present, the capture queues one GL read on its queue instead of drawing.
		assertEquals(1, player.queue.size());

		// the read's GL pixels (RGBA bytes, rows bottom-up) become an upright ARGB frame
		ScreenshotDispatcher dispatcher = new ScreenshotDispatcher(new Session(), null, new Options("{}"), new SequenceInfo(), null);
		// Read as RGBA bytes in little-endian int order, the first int is red and the second blue.
		// Rows are bottom-up, so blue ends at the top.
		dispatcher.dispatch(null, null, new PixelData(new int[] {0xFF0000FF, 0xFFFF0000}, 1, 2), null, null, null, 0, new PipelineStatsEvent(3));
		// Calling run directly does the conversion on this thread before getLastFrame is read.
		dispatcher.run();
		Bitmap frame = ScreenshotDispatcher.getLastFrame().getBitmap();
		assertEquals(Color.BLUE, frame.getPixel(0, 0));
		assertEquals(Color.RED, frame.getPixel(0, 1));
	}
}
