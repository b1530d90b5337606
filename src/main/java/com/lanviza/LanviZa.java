package com.lanviza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.core.SessionHost;
import com.lanviza.engine.EventBuffer;
import com.lanviza.engine.feedback.DefaultTheme;
import com.lanviza.events.ViewInteractionEvent;
import com.lanviza.modules.capture.ScreenshotDataCallback;
import com.lanviza.modules.capture.ScreenshotTask;
import com.lanviza.utils.views.ScreenshotData;

import java.io.File;
import java.util.Map;

/**
 * The public entry point. Each call records its name once as a method-use event and delegates to
 * the one SessionHost; calls made before start are recorded, and only the identity calls are kept.
 */
public final class LanviZa {

	/**
	 * This buffer is static, so calls made before any SessionHost exists are still counted; every
	 * SessionHost made here gets the same buffer.
	 */
	private static final EventBuffer methodUse = new EventBuffer();
	private static volatile SessionHost host;
	/**
	 * running is true from start to stop and is read only under the class lock.
	 */
	private static boolean running = false;
	/**
	 * started is true once the current host has been started. It is volatile because getHost reads
	 * it without the lock.
	 */
	private static volatile boolean started = false;

	private LanviZa() {
	}

	/**
	 * Starts the SDK; endpoint is the package endpoint. A second call while running does nothing.
	 */
	public static synchronized void start(Context context, String appToken, String endpoint) {
		methodUse.record("start");
		if (running) {
			return;
		}
		running = true;
		// A host made early by pending() is reused so the identity set before start is kept. A
		// host that has already run is replaced.
		if (host == null || started) {
			host = new SessionHost(methodUse);
		}
		host.start(context, appToken, endpoint);
		// started stays true after stop, so getHost keeps returning the stopped host until the
		// next start or identity call replaces it.
		started = true;
	}

	/** The SessionHost that the next start runs; made early when the app sets its identity first. */
	private static synchronized SessionHost pending() {
		// While the SDK runs, identity calls go straight to the live host.
		if (running) {
			return host;
		}
		// After a stop, an identity call makes a fresh host and clears started, so getHost returns
		// null until the next start.
		if (host == null || started) {
			host = new SessionHost(methodUse);
			started = false;
		}
		return host;
	}

	public static synchronized void stop() {
		methodUse.record("stop");
		if (running) {
			running = false;
			host.stop();
		}
	}

	/**
	 * The one SessionHost, or null before the first start.
	 */
	public static SessionHost getHost() {
		return started ? host : null;
	}

	public static void setUserId(String userId) {
		methodUse.record("setUserId");
		pending().getUserData().setUserId(userId);
	}

	public static boolean setAttribute(String key, String value) {
		methodUse.record("setAttribute");
		return pending().getUserData().setAttribute(key, value);
	}

	public static void setCorrelationId(String correlationId, Map<String, Object> metrics) {
		methodUse.record("setCorrelationId");
		pending().getUserData().setCorrelationId(correlationId, metrics);
	}

	public static void logException(Throwable throwable) {
		methodUse.record("logException");
		SessionHost s = getHost();
		if (s != null) {
			s.logException(throwable);
		}
	}

	public static void logStackTrace(String stackTrace) {
		methodUse.record("logStackTrace");
		SessionHost s = getHost();
		if (s != null) {
			s.logStackTrace(stackTrace);
		}
	}

	public static void pauseRecording() {
		methodUse.record("pauseRecording");
		SessionHost s = getHost();
		if (s != null) {
			s.pauseRecording();
		}
	}

	public static void resumeRecording() {
		methodUse.record("resumeRecording");
		SessionHost s = getHost();
		if (s != null) {
			s.resumeRecording();
		}
	}

	public static boolean hideView(View view) {
		methodUse.record("hideView");
		SessionHost s = getHost();
		return s != null && s.getCaptureContext().hide(view);
	}

	public static void addUserInteraction(UserInteractionKind kind, String label, Map<String, String> attributes)
			throws ViewInteractionEvent.UnsupportedEventException {
		methodUse.record("addUserInteraction");
		// The event is built before the host check, so an unsupported kind throws even before
		// start.
		ViewInteractionEvent event = new ViewInteractionEvent(kind, label, attributes);
		SessionHost s = getHost();
		if (s != null) {
			s.getEventQueue().add(event);
		}
	}

	public static void addSessionStateListener(SessionStateListener listener) {
		methodUse.record("addSessionStateListener");
		SessionHost s = getHost();
		if (s != null) {
			s.addSessionStateListener(listener);
		}
	}

	/**
	 * False before start.
	 */
	public static boolean didLastSessionCrash() {
		methodUse.record("didLastSessionCrash");
		SessionHost s = getHost();
		return s != null && s.didLastSessionCrash();
	}

	/**
	 * -1 before start or when no crash is known.
	 */
	public static long lastSessionCrashTime() {
		methodUse.record("lastSessionCrashTime");
		SessionHost s = getHost();
		return s != null ? s.lastSessionCrashTime() : -1;
	}

	/**
	 * Captures the current screen and uploads it; runs on the main thread, which has the Looper
	 * that the upload posts to.
	 */
	public static void takeScreenshot() {
		methodUse.record("takeScreenshot");
		final SessionHost s = getHost();
		if (s == null || !s.isSessionStarted()) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ScreenshotTask.captureAndUpload(s, s);
			}
		});
	}

	public static void setRectsSource(Consumer<Consumer<Rect[]>> source) {
		methodUse.record("setRectsSource");
		SessionHost s = getHost();
		if (s != null) {
			s.setRectsSource(source);
		}
	}

	public static void setExternalCapture(Runnable runnable) {
		methodUse.record("setExternalCapture");
		SessionHost s = getHost();
		if (s != null) {
			s.setExternalCapture(runnable);
		} else {
			// Before start the runnable is stored on ScreenshotTask itself;
			// SessionHost.setExternalCapture sets the same global too.
			ScreenshotTask.setGlobalRunnable(runnable);
		}
	}

	public static void publishBitmap(Bitmap bitmap) {
		methodUse.record("publishBitmap");
		SessionHost s = getHost();
		if (s != null) {
			s.publishBitmap(bitmap);
		} else {
			ScreenshotTask.publishBitmap(bitmap);
		}
	}

	public static void setLocation(Location location) {
		methodUse.record("setLocation");
		SessionHost s = getHost();
		if (s != null) {
			s.setLocation(location);
		}
	}

	public static void sendAudioSample(AudioSample sample) {
		methodUse.record("sendAudioSample");
		SessionHost s = getHost();
		if (s != null) {
			s.sendAudioSample(sample);
		}
	}

	public static void attachFile(File file) {
		methodUse.record("attachFile");
		SessionHost s = getHost();
		if (s != null) {
			s.attachFile(file);
		}
	}

	/**
	 * Captures the current activity, then opens the feedback screen from it with that screenshot
	 * and the default form settings.
	 */
	public static void startFeedbackActivity(final FeedbackOptions options) {
		methodUse.record("startFeedbackActivity");
		final SessionHost s = getHost();
		if (s == null || s.getActivity() == null) {
			return;
		}
		ScreenshotTask.captureOnce(s, s, new ScreenshotDataCallback() {
			@Override
			public void onCaptured(final ScreenshotData screenshotData) {
				// The result is posted to the main thread whatever thread calls back.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// The activity is read again here because it may have been destroyed since
						// the capture began.
						Activity activity = s.getActivity();
						if (activity == null) {
							return;
						}
						Bitmap screenshot = screenshotData != null ? screenshotData.getBitmap() : null;
						// Defaults: no title, description or tags; form fields enabled, watermark shown.
						ProvideFeedbackActivity.setInput(options, null, null, null, screenshot, 0, false, true, true, new DefaultTheme());
						// setInput must come first, because the feedback screen reads the static
						// inputs in its onCreate.
						activity.startActivity(new Intent(activity, ProvideFeedbackActivity.class));
					}
				});
			}
		});
	}
}
