/*
 * Copies the pixels of a set of root views into one shared canvas and paints black boxes over
 * views that must be masked. For each root, captureView records the views to mask, forces a redraw
 * and waits on a draw listener. The first draw schedules a PixelCopy of either the window or a
 * single surface view 64 ms later, and a 1000 ms timeout gives up if no draw comes. Each copy's
 * listener draws its bitmap at the decor's screen offset and collects mask rects. Every root,
 * whether copied, timed out or failed, increments finishedCount. The root that brings the count to
 * views.size() settles the frame: endFrame after a consistent successful copy, beginFrame
 * otherwise.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.PixelCopy;
import android.view.PixelCopy.OnPixelCopyFinishedListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.lanviza.AppConstants;
import com.lanviza.Consumer;
import com.lanviza.events.LogEvent;
import com.lanviza.util.platform.ScreenUtils;
import com.lanviza.utils.views.DisplayUtils;
import com.lanviza.utils.views.ViewBounds;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ScreenshotCapturer {

	/**
	 * Longest wait for a draw after start; after it the root is counted as finished without a
	 * copy.
	 */
	private static final long COPY_TIMEOUT_MS = 1000;

	/**
	 * Pause between the first draw and the pixel copy, so the capture runs 64 ms after onDraw.
	 */
	private static final long DRAW_DELAY_MS = 64;

	/**
	 * A lone surface view whose class name starts with this prefix is copied from its own surface.
	 */
	private static final String FLUTTER_VIEW_PREFIX = "io.flutter.view.";

	/**
	 * One list shared by every root this capturer handles: markHiddenViews appends to it for each
	 * root, and every copy listener reads the whole list.
	 */
	private final ViewVisibilityList viewStates = new ViewVisibilityList();

	final List<View> views;
	final Canvas canvas;
	/**
	 * Called with a callback that receives a Rect array. It is asked once before a copy and once
	 * after, and the two arrays are compared with sameRects.
	 */
	final Consumer<Consumer<Rect[]>> externalCapture;
	final CaptureSettings settings;
	/**
	 * Receives the outcome and log messages: endFrame for a kept frame, beginFrame when the frame
	 * is dropped or a step fails.
	 */
	final CanvasSource resultSink;

	private final List<ViewBounds> hiddenInfos;
	private final boolean forceLayout;
	private final HiddenViewRegistry hiddenRegistry;
	private final HandlerThread handlerThread;

	/**
	 * Roots finished so far by any path. Reaching views.size() triggers the single end-of-frame
	 * decision.
	 */
	AtomicInteger finishedCount = new AtomicInteger(0);
	/**
	 * Starts true and can only change from true to false, because finish updates it with
	 * compareAndSet(true, ...).
	 */
	AtomicBoolean copyConsistent = new AtomicBoolean(true);
	/**
	 * Rects painted black over the canvas once the last copy succeeds and is kept.
	 */
	List<Rect> maskRects = new LinkedList<Rect>();

	public ScreenshotCapturer(Canvas canvas, List<View> views, boolean forceLayout, List<ViewBounds> hiddenInfos, HiddenViewRegistry hiddenRegistry, CaptureSettings captureSettings, Consumer<Consumer<Rect[]>> externalCapture, HandlerThread handlerThread, CanvasSource resultSink) {
		this.canvas = canvas;
		this.views = views;
		this.forceLayout = forceLayout;
		this.hiddenInfos = hiddenInfos;
		this.hiddenRegistry = hiddenRegistry;
		this.settings = captureSettings;
		this.externalCapture = externalCapture;
		this.handlerThread = handlerThread;
		this.resultSink = resultSink;
	}

	/**
	 * Records the views to mask: every view with a registered ID, plus either password text fields
	 * or all visible EditTexts, depending on isMaskSensitiveViews. Invalidating them makes them redraw
	 * before the copy.
	 */
	private void markHiddenViews(HiddenViewRegistry registry, View view) {
		// Each registered ID may match several views under this root, and all of them are
		// recorded.
		for (Integer viewId : registry.getHiddenIds()) {
			List<View> children = DisplayUtils.findViewsById(view, viewId);

			for (View child : children) {
				viewStates.add(new ViewVisibility(child));
				if (forceLayout) {
					child.forceLayout();
				}
				child.invalidate();
			}
		}

		// Only views whose visibility is VISIBLE are added in either branch. The password check
		// uses the same class-and-variation test as the registry, so flags such as multi-line do
		// not matter.
		if (!settings.isMaskSensitiveViews()) {
			List<TextView> textViews = DisplayUtils.findViewsOfType(view, TextView.class);

			for (TextView textView : textViews) {
				if (HiddenViewRegistry.isPasswordInputType(textView.getInputType()) && textView.getVisibility() == View.VISIBLE) {
					viewStates.add(new ViewVisibility(textView));
					if (forceLayout) {
						textView.forceLayout();
					}
					textView.invalidate();
				}
			}
		} else {
			List<EditText> editTexts = DisplayUtils.findViewsOfType(view, EditText.class);
			for (EditText editText : editTexts) {
				if (editText.getVisibility() == View.VISIBLE) {
					viewStates.add(new ViewVisibility(editText));
					if (forceLayout) {
						editText.forceLayout();
					}
					editText.invalidate();
				}
			}
		}
	}

	public void captureAll() {
		// Roots are scheduled one after another, and their copies complete later and
		// asynchronously.
		for (View rootView : views) {
			captureView(hiddenRegistry, rootView);

			// Bounds are read right after scheduling, before that root's copy has run.
			hiddenInfos.addAll(DisplayUtils.getViewBounds(rootView));
		}
	}

	private void captureView(HiddenViewRegistry registry, View view) {
		Window window = ScreenUtils.findWindow(view, true);
		// With no window or decor yet, the root counts as finished, and if it is the last, the
		// frame is dropped through beginFrame.
		if (window == null || window.peekDecorView() == null) {
			if (finishedCount.incrementAndGet() >= views.size()) {
				Log.d(AppConstants.TAG, "Window is not ready for pixel copy");
				resultSink.beginFrame();
			}
			return;
		}

		markHiddenViews(registry, view);

		long startTime = System.currentTimeMillis();

		// The bitmap matches the decor size, so the copy covers the whole window. ARGB_8888 uses 4
		// bytes per pixel, so a 1080x2340 decor takes about 10 MB.
		Bitmap bitmap = Bitmap.createBitmap(window.peekDecorView().getWidth(), window.peekDecorView().getHeight(), Bitmap.Config.ARGB_8888);

		// The window is held through a WeakReference, and CaptureRunnable treats a cleared
		// reference as a window that is not ready.
		final BaseDrawListener listener = createDrawListener(new WeakReference<Window>(window), view, bitmap, viewStates, startTime);

		if (forceLayout) {
			view.forceLayout();
		}
		// Invalidating and requesting layout make the tree draw again, which fires the listener
		// registered below.
		view.invalidate();
		// requestLayout is skipped while this view is in the middle of a layout pass.
		if (!view.isInLayout()) {
			view.requestLayout();
		}
		// The listener is registered before start, so it can already receive draws when the
		// timeout is posted.
		view.getViewTreeObserver().addOnDrawListener(listener);

		// Posts the 1000 ms timeout. Whichever comes first, the first draw or the timeout, wins
		// through the pending flag.
		listener.start();
	}

	private BaseDrawListener createDrawListener(final WeakReference<Window> windowRef, final View view, final Bitmap bitmap, final ViewVisibilityList viewStates, final long startTime) {
		return new TimedDrawListener(this, view, windowRef, bitmap, viewStates, startTime);
	}

	/**
	 * Synchronized on the capturer, like finish, so scheduling a copy and recording a result do
	 * not interleave.
	 */
	private synchronized void captureWindow(final Window window, final Bitmap bitmap, final ViewVisibilityList viewStates, final long startTime) {
		// The Window form of PixelCopy.request needs API 26 (O). Below that, the root counts as
		// finished without a copy.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			if (finishedCount.incrementAndGet() >= views.size()) {
				Log.d(AppConstants.TAG, "Pixel copy window api level error");
				resultSink.beginFrame();
			}
			return;
		}

		final Handler handler;
		// The copy callback runs on the given handler thread when it has a looper, and on the main
		// thread otherwise.
		if (handlerThread != null && handlerThread.getLooper() != null) {
			handler = new Handler(handlerThread.getLooper());
		} else {
			handler = new Handler(Looper.getMainLooper());
		}
		final View decor = window.peekDecorView();

		// The decor's screen position becomes the offset at which this bitmap and its mask rects
		// are placed on the shared canvas. For example, a dialog decor at (40, 300) is drawn 40 px
		// right and 300 px down.
		final int[] originPosition = new int[2];
		decor.getLocationOnScreen(originPosition);

		// With views to mask and an external source, the rects are fetched first and the copy
		// starts inside the callback. Those rects then travel with the copy as the before set.
		if (viewStates.hasViews() && externalCapture != null) {
			externalCapture.accept(new Consumer<Rect[]>() {
				@Override
				public void accept(Rect[] previouslyHiddenRects) {
					PixelCopyHelper.request(window, bitmap, createCopyListener(window, bitmap, originPosition[0], originPosition[1], viewStates, previouslyHiddenRects, startTime, CaptureSource.WINDOW), handler);
				}
			});
		} else {
			PixelCopyHelper.request(window, bitmap, createCopyListener(window, bitmap, originPosition[0], originPosition[1], viewStates, null, startTime, CaptureSource.WINDOW), handler);
		}
	}

	private synchronized void captureSurface(final SurfaceView surface, final Bitmap bitmap, final ViewVisibilityList viewStates, final long startTime) {
		// The SurfaceView form of PixelCopy.request needs API 24 (N). Below that, the root counts
		// as finished without a copy.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			if (finishedCount.incrementAndGet() >= views.size()) {
				Log.d(AppConstants.TAG, "Pixel copy surface view api level error");
				resultSink.beginFrame();
			}
			return;
		}

		final Handler handler;
		if (handlerThread != null && handlerThread.getLooper() != null) {
			handler = new Handler(handlerThread.getLooper());
		} else {
			handler = new Handler(Looper.getMainLooper());
		}

		if (viewStates.hasViews() && externalCapture != null) {
			externalCapture.accept(new Consumer<Rect[]>() {
				@Override
				public void accept(Rect[] previouslyHiddenRects) {
					// Surface copies pass no window and zero offsets. ViewVisibility.offset
					// therefore leaves mask rects unchanged, and the bitmap is drawn at the canvas
					// origin.
					PixelCopy.request(surface, bitmap, createCopyListener(null, bitmap, 0, 0, viewStates, previouslyHiddenRects, startTime, CaptureSource.SURFACE), handler);
				}
			});
		} else {
			PixelCopy.request(surface, bitmap, createCopyListener(null, bitmap, 0, 0, viewStates, null, startTime, CaptureSource.SURFACE), handler);
		}
	}

	private OnPixelCopyFinishedListener createCopyListener(final Window window, final Bitmap bitmap, int offsetX, int offsetY, final ViewVisibilityList viewStates, final Rect[] previouslyHiddenRects, final long startTime, final CaptureSource captureSource) {
		return new PixelCopyListener(this, viewStates, previouslyHiddenRects, startTime, window, offsetX, offsetY, bitmap, captureSource);
	}

	/**
	 * Waits for the root's first draw after invalidation, then schedules the copy. pending is read
	 * and written only while holding the lock on self, so onDraw and TimeoutRunnable cannot both
	 * act.
	 */
	class TimedDrawListener extends BaseDrawListener {
		final ScreenshotCapturer capturer;
		final View view;
		final WeakReference windowRef;
		final Bitmap bitmap;
		final ViewVisibilityList viewStates;
		final long startTime;

		/**
		 * The lock shared by onDraw and TimeoutRunnable, and also the listener object that
		 * RemoveListenerRunnable unregisters.
		 */
		final BaseDrawListener self = this;

		boolean pending = true;
		boolean cancelled = false;

		private Runnable timeoutTask = new TimeoutRunnable(this);
		private Runnable captureTask = new CaptureRunnable(this);
		private Runnable removeTask = new RemoveListenerRunnable(this);

		TimedDrawListener(ScreenshotCapturer capturer, View view, WeakReference windowRef, Bitmap bitmap, ViewVisibilityList viewStates, long startTime) {
			this.capturer = capturer;
			this.view = view;
			this.windowRef = windowRef;
			this.bitmap = bitmap;
			this.viewStates = viewStates;
			this.startTime = startTime;
		}

		public void onDraw() {
			synchronized (self) {
				// Only the first draw goes on. Later draws, and any draw after the timeout has
				// fired, return here.
				if (pending) {
					pending = false;
				} else {
					return;
				}

				try {
					// The capture runs 64 ms after this draw. Removal is posted rather than done
					// inside the draw callback, so it happens after the current dispatch.
					view.postDelayed(captureTask, DRAW_DELAY_MS);
					view.post(removeTask);
				} catch (NullPointerException e) {
					// retry through a handler on the main looper
					fallbackPost();
				}
			}
		}

		private void fallbackPost() {
			try {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(captureTask, DRAW_DELAY_MS);
				handler.post(removeTask);
			} catch (Throwable error) {
				// Once cancelled is set, a CaptureRunnable that still runs counts the root as
				// finished without copying.
				cancelled = true;
			}
		}

		/**
		 * If no draw arrives within 1000 ms, TimeoutRunnable removes the listener and counts this
		 * root as finished.
		 */
		public void start() {
			view.postDelayed(timeoutTask, COPY_TIMEOUT_MS);
		}

		/**
		 * Gives up waiting for a draw once the timeout has passed.
		 */
		class TimeoutRunnable implements Runnable {
			final TimedDrawListener listener;

			TimeoutRunnable(TimedDrawListener listener) {
				super();
				this.listener = listener;
			}

			public void run() {
				synchronized (self) {
					if (pending) {
						// No draw arrived in time: stop listening for draws and count this view as
						// finished
						pending = false;
						removeTask.run();
						if (capturer.finishedCount.incrementAndGet() >= views.size()) {
							Log.d(AppConstants.TAG, "Pixel copy timeout");
							resultSink.beginFrame();
						}
					}
				}
			}

		}

		class CaptureRunnable implements Runnable {
			final TimedDrawListener listener;

			CaptureRunnable(TimedDrawListener listener) {
				super();
				this.listener = listener;
			}

			public void run() {
				Window window = (Window) listener.windowRef.get();
				// A cleared weak reference, a missing decor or cancellation each count the root as
				// finished without a copy.
				if (!cancelled && window != null && window.peekDecorView() != null) {
					try {
						// Surface views are searched only under this root view.
						List<SurfaceView> surfaceViews = DisplayUtils.findViewsOfType(view, SurfaceView.class);
						// a single Flutter or deep enough surface view is copied from its surface
						if (surfaceViews.size() == 1 && (surfaceViews.get(0).getClass().getName().startsWith(FLUTTER_VIEW_PREFIX) || DisplayUtils.getDepth(surfaceViews.get(0)) >= settings.getSimilarityThreshold())) {
							captureSurface(surfaceViews.get(0), bitmap, viewStates, startTime);
						} else {
							// With two or more surface views, or one that is neither a Flutter
							// view nor at depth of at least getSimilarityThreshold(), the whole
							// window is copied instead.
							captureWindow(window, bitmap, viewStates, startTime);
						}
					} catch (IllegalArgumentException iae) {
						// PixelCopy.request can throw IllegalArgumentException. That root is then
						// counted as finished, with no copy listener.
						if (capturer.finishedCount.incrementAndGet() >= views.size()) {
							Log.d(AppConstants.TAG, "Illegal pixel copy request", iae);
							resultSink.beginFrame();
						}
					}
				} else {
					if (capturer.finishedCount.incrementAndGet() >= views.size()) {
						Log.d(AppConstants.TAG, "Window is not ready for pixel copy");
						resultSink.beginFrame();
					}
				}
			}

		}

		class RemoveListenerRunnable implements Runnable {
			final TimedDrawListener listener;
			/**
			 * Guards against a second removal when the runnable runs both from the timeout and
			 * from the posted task.
			 */
			private boolean removed;

			RemoveListenerRunnable(TimedDrawListener listener) {
				super();
				this.listener = listener;
				this.removed = false;
			}

			/**
			 * Synchronized together with the removed flag, so the listener is unregistered at most
			 * once.
			 */
			public synchronized void run() {
				if (!removed && listener.view.getViewTreeObserver() != null) {
					removed = true;
					listener.view.getViewTreeObserver().removeOnDrawListener(listener.self);
				}
			}
		}
	}

	/**
	 * Receives one copy's result. When masking with an external source, it fetches the rects again
	 * to compare them with those taken before the copy.
	 */
	class PixelCopyListener implements OnPixelCopyFinishedListener {
		final ScreenshotCapturer capturer;
		final ViewVisibilityList viewStates;
		final Rect[] rects;
		final long startTime;
		final Window window;
		final int offsetX;
		final int offsetY;
		final Bitmap bitmap;
		final CaptureSource source;

		PixelCopyListener(ScreenshotCapturer capturer, ViewVisibilityList viewStates, Rect[] rects, long startTime, Window window, int offsetX, int offsetY, Bitmap bitmap, CaptureSource source) {
			this.capturer = capturer;
			this.viewStates = viewStates;
			this.rects = rects;
			this.startTime = startTime;
			this.window = window;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.bitmap = bitmap;
			this.source = source;
		}

		public void onPixelCopyFinished(final int result) {
			// Without views to mask, an external source or a before set, no second fetch is made,
			// and both rect sets passed to finish are null.
			if (!viewStates.hasViews() || externalCapture == null || rects == null) {
				finish(result, null, null);
				return;
			}

			if (externalCapture != null) {
				// The second fetch's rects become afterRects, and the rects from before the copy
				// become beforeRects.
				externalCapture.accept(new RectsConsumer(this, result));
			} else if (finishedCount.incrementAndGet() >= views.size()) {
				long currentTime = System.currentTimeMillis();
				Log.d(AppConstants.TAG, "Draw error during external capture " + (currentTime - startTime));
				resultSink.beginFrame();
			}
		}

		class RectsConsumer implements Consumer<Rect[]> {
			final PixelCopyListener listener;
			final int result;

			RectsConsumer(PixelCopyListener listener, int result) {
				super();
				this.listener = listener;
				this.result = result;
			}

			@Override
			public void accept(Rect[] previouslyHiddenRects) {
				listener.finish(result, rects, previouslyHiddenRects);
			}
		}

		/**
		 * Holds the capturer lock while adding masks, drawing the bitmap and, for the last root,
		 * deciding the frame outcome.
		 */
		final void finish(int result, Rect[] beforeRects, Rect[] afterRects) {
			synchronized (capturer) {
				long currentTime = System.currentTimeMillis();

				try {
					// Computed before the consistency check so the final decision below can use
					// it.
					boolean sameRects = DisplayUtils.sameRects(beforeRects, afterRects);

					// Masks are added only while every copy so far has been consistent. For
					// example, if the second of three copies is inconsistent, the flag turns false
					// and stays false, so the second and third add no masks and the frame is
					// skipped.
					if (capturer.copyConsistent.compareAndSet(true, viewStates.isConsistent()) && capturer.copyConsistent.get()) {
						// External rects are added only when the before and after sets match.
						if (sameRects && afterRects != null) {
							capturer.maskRects.addAll(Arrays.asList(afterRects));
						}

						for (ViewVisibility state : viewStates) {
							// With isSkipInvisibleStates set, states that are no longer visible are
							// not masked.
							if (capturer.settings.isSkipInvisibleStates()) {
								if (!state.isVisible()) {
									continue;
								}
							}
							// Shifts each view's rect by the decor offset when the view belongs to
							// this window.
							state.offset(window, offsetX, offsetY);
							capturer.maskRects.add(state.screenRect);
						}
					}

					// The bitmap is drawn whatever the copy result and whether or not masks were
					// added.
					capturer.canvas.drawBitmap(bitmap, offsetX, offsetY, null);

					// Only the root that makes the count reach views.size() decides the outcome,
					// using its own result and its own source for the label.
					if (capturer.finishedCount.incrementAndGet() >= views.size()) {
						if (result != PixelCopy.SUCCESS) {
							Log.d(AppConstants.TAG, "PixelCopy Result Error " + (currentTime - startTime));
							resultSink.log(LogEvent.LogLevel.I, "PixelCopy result error " + result + ", time: " + (currentTime - startTime));
							resultSink.beginFrame();
						} else {
							// A successful frame is kept only when sameRects is true and every
							// copy was consistent. Otherwise it is skipped.
							if (sameRects && capturer.copyConsistent.get()) {
								String hardwareMode = source == CaptureSource.WINDOW ? "window" : "window with surface(s)";
								String eventMessage = "Took a screenshot with " + views.size() + " " + hardwareMode + ", " + viewStates.size() + " hidden views, time: " + (currentTime - startTime);
								resultSink.log(LogEvent.LogLevel.I, eventMessage);

								// Masks are painted after every finished copy has drawn its
								// bitmap, so no later bitmap can cover them.
								for (Rect rect : capturer.maskRects) {
									Paint paint = new Paint();
									paint.setColor(Color.BLACK);

									capturer.canvas.drawRect(rect, paint);
								}

								resultSink.endFrame();
							} else {
								resultSink.log(LogEvent.LogLevel.I, "Skipping invalid screenshot, time: " + (currentTime - startTime));
								resultSink.beginFrame();
							}
						}
					}

				} catch (Throwable error) {
					// Any error in this step still counts the root as finished, so the count can
					// still reach views.size().
					if (capturer.finishedCount.incrementAndGet() >= views.size()) {
						Log.d(AppConstants.TAG, "Draw error during pixel copy " + (currentTime - startTime), error);
						resultSink.beginFrame();
					}
				}
			}
		}
	}

	/**
	 * WINDOW for a window copy, SURFACE for a single surface-view copy. The log label is chosen
	 * from it.
	 */
	enum CaptureSource {
		WINDOW, SURFACE;

		/**
		 * Enum.valueOf needs the exact constant name, such as "WINDOW". Any other string throws
		 * IllegalArgumentException.
		 */
		public static CaptureSource parse(String s) {
			return Enum.valueOf(CaptureSource.class, s);
		}
	}

	/**
	 * A draw listener that also has a start step, which captureView calls after registering the
	 * listener.
	 */
	abstract static class BaseDrawListener implements ViewTreeObserver.OnDrawListener {
		public abstract void start();
	}
}
