/*
 * Wraps a window's Window.Callback so touches, certain keys and EditText focus changes can be
 * queued as events before the calls reach the window's original callback. installTouchListener
 * puts one listener on each decor view, recorded in two weak maps, and later calls for the same
 * window return that listener; the GestureDetector is attached by a runnable posted on the view.
 * Raw touches and keys become parameter maps sent through sendEvent, while TouchGestureListener
 * turns taps into PendingTouch records and GestureBatcher turns scrolls into batches, all ending
 * in the EventQueue. While muted or finished, events are only forwarded, and quit also gives the
 * window its original callback back.
 */
package com.lanviza.modules.capture;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;

import com.lanviza.AppConstants;
import com.lanviza.events.Event;
import com.lanviza.events.ViewInteractionEvent;
import com.lanviza.util.platform.ScreenUtils;
import com.lanviza.utils.views.DisplayUtils;
import com.lanviza.utils.views.ViewFilter;
import com.lanviza.utils.lifecycle.LogControl;
import com.lanviza.utils.lifecycle.LogSink;
import com.lanviza.utils.lifecycle.KeepAlive;
import com.lanviza.queue.EventQueue;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class TouchListener implements Window.Callback,
		ViewTreeObserver.OnGlobalFocusChangeListener, LogControl, LogSink {

	/**
	 * LongPressTimer implements this so cancelPress can stop a timer that onSingleTapConfirmed
	 * would otherwise run.
	 */
	interface CancellableRunnable extends Runnable {
		void cancel();
	}

	/**
	 * Press captured by TouchGestureListener and not changed after construction; passing one to
	 * recordTouch makes it queue a ViewInteractionEvent instead of a raw touch.
	 */
	static class PendingTouch {
		private long time;
		private View view;
		private ViewInteractionEvent.PressKind type;
		private float x, y;

		public PendingTouch(ViewInteractionEvent.PressKind type, View view, long time, float x, float y) {
			this.type = type;
			this.view = view;
			this.time = time;
			this.x = x;
			this.y = y;
		}

		public long getTime() { return time; }
		public View getView() { return view; }
		public ViewInteractionEvent.PressKind getType() { return type; }

		public float getX() { return x; }
		public float getY() { return y; }
	}

	/**
	 * Content view and installed listener, keyed by the window's decor view
	 */
	private static final Map<View, View> viewByDecor = new WeakHashMap<>();
	/**
	 * Shares its keys with viewByDecor; installTouchListener fills both and quit empties both, and
	 * the weak keys let entries go once a decor view is collected.
	 */
	private static final Map<View, TouchListener> listenerByDecor = new WeakHashMap<>();

	/**
	 * Installs only when a window is found, its decor view has no entry yet and the view already
	 * has a handler; the window's current callback becomes the delegate. Otherwise it returns the
	 * listener stored for that window, or null when there is no window.
	 */
	public static TouchListener installTouchListener(final View view, EventQueue eventQueue, TouchListenerStateProvider stateProvider) {
		final Window window = ScreenUtils.findWindow(view, true);

		if (null != window && !viewByDecor.containsKey(window.getDecorView())) {
			if (null != view.getHandler()) {
				final WeakReference<Window> windowRef = new WeakReference<>(window);
				// getTargetView looks the window up through windowRef and the content view through
				// viewByDecor on each call instead of capturing them.
				final TouchListener listener = new TouchListener(eventQueue, windowRef, stateProvider, window.getCallback()) {
					@Override
					protected View getTargetView() {
						final Window window = windowRef.get();
						if (null != window) {
							final View decorView = window.getDecorView();
							final View targetView = viewByDecor.get(decorView);

							if (targetView != null && targetView.getHandler() != null) {
								targetView.postDelayed(new KeepAlive<>(targetView), 2000);
								targetView.postDelayed(new KeepAlive<>(window), 2000);
							}

							return targetView;
						}
						return null;
					}
				};

				// Both maps are filled before the callback swap, and quit undoes these four steps.
				viewByDecor.put(window.getDecorView(), view);
				listenerByDecor.put(window.getDecorView(), listener);
				window.setCallback(listener);
				view.getViewTreeObserver().addOnGlobalFocusChangeListener(listener);

				try {
					if (view.getHandler() != null) {
						// The detector is created in a posted runnable; until it runs
						// gestureDetector stays null and dispatchTouchEvent records only raw
						// touches.
						view.post(new Runnable() {
							@Override
							public void run() {
								listener.installGestureDetector(window.getContext().getApplicationContext());
							}
						});
					} else {
						Log.w(AppConstants.TAG, "Can't listen gestures due to handler being not ready yet on window: " + window.toString());
					}
				} catch (Throwable t) {
					Log.w(AppConstants.TAG, "Can't listen gestures for window: " + window.toString());
				}

				return listener;
			}
		}

		// Reached when the window already had a listener or the view had no handler; the second
		// case gives null unless an earlier call installed one.
		if (null != window) {
			return listenerByDecor.get(window.getDecorView());
		}

		return null;
	}

	protected abstract View getTargetView();

	/**
	 * Delegate used when the window had no callback: each method it overrides returns false or
	 * null or does nothing, so forwarding needs no null check.
	 */
	private static final Window.Callback NOOP_CALLBACK = new Window.Callback() {
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			return false;
		}

		@Override
		public boolean dispatchKeyShortcutEvent(KeyEvent event) {
			return false;
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			return false;
		}

		@Override
		public boolean dispatchTrackballEvent(MotionEvent event) {
			return false;
		}

		@Override
		public boolean dispatchGenericMotionEvent(MotionEvent event) {
			return false;
		}

		@Override
		public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
			return false;
		}

		@Override
		public View onCreatePanelView(int featureId) {
			return null;
		}

		@Override
		public boolean onCreatePanelMenu(int featureId, Menu menu) {
			return false;
		}

		@Override
		public boolean onPreparePanel(int featureId, View view, Menu menu) {
			return false;
		}

		@Override
		public boolean onMenuOpened(int featureId, Menu menu) {
			return false;
		}

		@Override
		public boolean onMenuItemSelected(int featureId, MenuItem item) {
			return false;
		}

		@Override
		public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {

		}

		@Override
		public void onContentChanged() {

		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {

		}

		@Override
		public void onAttachedToWindow() {

		}

		@Override
		public void onDetachedFromWindow() {

		}

		@Override
		public void onPanelClosed(int featureId, Menu menu) {

		}

		@Override
		public boolean onSearchRequested() {
			return false;
		}

		@Override
		public boolean onSearchRequested(SearchEvent searchEvent) {
			return false;
		}

		@Override
		public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
			return null;
		}

		@Override
		public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
			return null;
		}

		@Override
		public void onActionModeStarted(ActionMode mode) {

		}

		@Override
		public void onActionModeFinished(ActionMode mode) {

		}
	};

	/**
	 * Weak, so quit does its window cleanup only if the window can still be reached.
	 */
	private final WeakReference<Window> windowRef;

	final TouchListenerStateProvider stateProvider;

	/**
	 * The window's callback at install time, or NOOP_CALLBACK; the forwarding methods call it, and
	 * quit puts it back on the window.
	 */
	private final Window.Callback delegate;

	/**
	 * Null until installGestureDetector runs; each use checks for null.
	 */
	private GestureDetector gestureDetector;

	private final EventQueue eventQueue;

	/**
	 * Also read by TouchGestureListener; either flag stops recording while forwarding goes on.
	 * muted flips with mute and unmute, finished is set only by quit and never cleared.
	 */
	boolean muted = false;
	boolean finished = false;

	public TouchListener(EventQueue eventQueue,
	                     WeakReference<Window> windowRef,
	                     TouchListenerStateProvider stateProvider,
	                     Window.Callback callback) {
		this.eventQueue = eventQueue;
		// Replacing null here lets every forwarding method call delegate without a check.
		this.delegate = callback == null ? NOOP_CALLBACK : callback;
		this.windowRef = windowRef;
		this.stateProvider = stateProvider;
	}

	/**
	 * Receives finished scroll batches from gestureBatcher and checks both switches again at
	 * delivery, so a switch turned off mid-gesture still drops the batch; batches for excluded
	 * views are dropped too. The event is queued with the gesture's start time, and the hidden and
	 * view-tree flags are read at delivery, not when the gesture began.
	 */
	private GestureBatcher.BatchSink batchSink = new GestureBatcher.BatchSink() {

		@Override
		public void onBatch(View associatedView, List<ViewInteractionEvent.ScrollDistance> distances, ViewInteractionEvent.FlingVelocity flingVelocity, long startTime) {
			if (!stateProvider.isScrollEventsEnabled() || !stateProvider.isUserInteractionsEnabled()) {
				return;
			}

			if (ViewFilter.isExcluded(associatedView)) {
				return;
			}

			ViewInteractionEvent interactionEvent = new ViewInteractionEvent(associatedView, distances,
					flingVelocity, stateProvider.isHiddenInLayout(associatedView), stateProvider.isRecordingViewTree());

			eventQueue.add(interactionEvent, startTime);
		}
	};

	/**
	 * Must stay below batchSink: field initializers run in order, so moving it higher would hand
	 * the batcher a null sink and flush would skip every delivery.
	 */
	GestureBatcher gestureBatcher = new GestureBatcher(batchSink);

	/**
	 * Given to the detector both as the gesture listener and as the double-tap listener.
	 */
	private GestureDetector.SimpleOnGestureListener gestureListener = new TouchGestureListener(this);

	/**
	 * Only keys in globalActionKeys are queued, with t=1, the action and the key code; other keys,
	 * and any error while queuing, produce no record. The key is always forwarded and the
	 * delegate's result returned.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (muted || finished) {
			return delegate.dispatchKeyEvent(event);
		}

		final int eventKeyCode = event.getKeyCode();
		final int[] globalActionKeys = new int[]{
				KeyEvent.KEYCODE_BACK,
				KeyEvent.KEYCODE_HOME,
				KeyEvent.KEYCODE_MOVE_HOME,
				KeyEvent.KEYCODE_APP_SWITCH,
				KeyEvent.KEYCODE_SEARCH,
				KeyEvent.KEYCODE_VOLUME_DOWN,
				KeyEvent.KEYCODE_VOLUME_MUTE,
				KeyEvent.KEYCODE_VOLUME_UP,
				KeyEvent.KEYCODE_MENU,
				KeyEvent.KEYCODE_ALL_APPS
		};

		for (final int keyCode : globalActionKeys) {
			if (keyCode == eventKeyCode) {
				try {
					final Map<String, Integer> params = new HashMap<>(4);
					params.put("t", 1);
					params.put("act", event.getAction());
					params.put("kc", event.getKeyCode());

					sendEvent(params);
				} catch (Exception e) {

				}

				break;
			}
		}

		return delegate.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		return delegate.dispatchKeyShortcutEvent(event);
	}

	/**
	 * Each event first goes to recordTouch without a PendingTouch, which queues a raw touch when a
	 * view lies under the pointer, then to the detector, which may call recordTouch again with a
	 * PendingTouch. An error in either step is logged and the event is still forwarded.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (muted || finished) {
			return delegate.dispatchTouchEvent(event);
		}

		try {
			recordTouch(event, null);

			if (null != gestureDetector) {
				gestureDetector.onTouchEvent(event);
			}
		} catch (Throwable t) {
			Log.e(AppConstants.TAG, "Exception during TouchListener dispatch", t);
		}

		return delegate.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		return delegate.dispatchTrackballEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		if (muted || finished) {
			return delegate.dispatchGenericMotionEvent(event);
		}

		// GestureDetector.onGenericMotionEvent exists only from API 23, hence the version check.
		if (null != gestureDetector && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			gestureDetector.onGenericMotionEvent(event);
		}

		return delegate.dispatchGenericMotionEvent(event);
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return delegate.dispatchPopulateAccessibilityEvent(event);
	}

	@Override
	public View onCreatePanelView(int featureId) {
		return delegate.onCreatePanelView(featureId);
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return delegate.onCreatePanelMenu(featureId, menu);
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		return delegate.onPreparePanel(featureId, view, menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return delegate.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return delegate.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
		delegate.onWindowAttributesChanged(attrs);
	}

	@Override
	public void onContentChanged() {
		delegate.onContentChanged();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		delegate.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onAttachedToWindow() {
		delegate.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		delegate.onDetachedFromWindow();
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		delegate.onPanelClosed(featureId, menu);
	}

	@Override
	public boolean onSearchRequested() {
		return delegate.onSearchRequested();
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public boolean onSearchRequested(SearchEvent searchEvent) {
		// The SearchEvent overload of Window.Callback exists only from API 23; below that the
		// delegate is skipped and false returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return delegate.onSearchRequested(searchEvent);
		} else {
			return false;
		}
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
		return delegate.onWindowStartingActionMode(callback);
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
		// The typed overload exists only from API 23; below that the delegate is skipped and null
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return delegate.onWindowStartingActionMode(callback, type);
		} else {
			return null;
		}
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		delegate.onActionModeStarted(mode);
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		delegate.onActionModeFinished(mode);
	}

	/**
	 * Long press is off in the detector; long presses are instead judged by elapsed time when
	 * LongPressTimer runs at tap confirmation. A second call replaces the detector and loses any
	 * gesture in progress.
	 */
	public void installGestureDetector(Context context) {
		gestureDetector = new GestureDetector(context.getApplicationContext(),
				gestureListener);
		gestureDetector.setOnDoubleTapListener(gestureListener);
		gestureDetector.setIsLongpressEnabled(false);
	}

	/**
	 * Only EditText views produce events; moving focus between two of them queues FOCUS_LOST for
	 * the old one before FOCUS_GAINED for the new one, and a null side fails instanceof and is
	 * skipped.
	 */
	@Override
	public void onGlobalFocusChanged(View lostFocus, View gainFocus) {
		if (muted || finished) {
			return;
		}

		if (lostFocus instanceof EditText) {
			eventQueue.add(new ViewInteractionEvent((EditText) lostFocus,
					ViewInteractionEvent.FocusChange.FOCUS_LOST,
					stateProvider.isHiddenInLayout(lostFocus),
					stateProvider.isRecordingViewTree()));
		}

		if (gainFocus instanceof EditText) {
			eventQueue.add(new ViewInteractionEvent((EditText) gainFocus,
					ViewInteractionEvent.FocusChange.FOCUS_GAINED,
					stateProvider.isHiddenInLayout(gainFocus),
					stateProvider.isRecordingViewTree()));
		}
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
		// onPointerCaptureChanged is a Window.Callback method from API 26, so the delegate is
		// called only from that level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			delegate.onPointerCaptureChanged(hasCapture);
		}
	}

	@Override
	public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
		// onProvideKeyboardShortcuts is a Window.Callback method from API 24, so the delegate is
		// called only from that level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			delegate.onProvideKeyboardShortcuts(data, menu, deviceId);
		}
	}

	@Override
	public boolean isMuted() {
		return muted;
	}

	/**
	 * Takes effect from the next callback; an open scroll batch is not flushed and stays pending
	 * until the first onDown after unmute flushes it.
	 */
	@Override
	public void mute() {
		this.muted = true;
	}

	@Override
	public void unmute() {
		this.muted = false;
	}

	/**
	 * Marks the listener finished before anything else so events arriving during teardown are only
	 * forwarded. The original callback is given back, and the focus listener and the map entries
	 * removed, only if the window still exists. Any open scroll batch is flushed before the batcher
	 * stops.
	 */
	@Override
	public void quit() {
		finished = true;

		final Window window = windowRef.get();

		if (null != window) {
			// Give the window its original callback back
			window.setCallback(delegate);
			final View view = viewByDecor.remove(window.getDecorView());
			if (null != view) {
				view.getViewTreeObserver().removeOnGlobalFocusChangeListener(this);
			}
			listenerByDecor.remove(window.getDecorView());
		}

		if (null != gestureBatcher) {
			gestureBatcher.cancel();
		}

		if (null != gestureDetector) {
			// The detector keeps gestureListener as its main listener; only the double-tap and
			// context-click listeners are removed.
			gestureDetector.setOnDoubleTapListener(null);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				gestureDetector.setContextClickListener(null);
			}
		}

	}

	/**
	 * Wraps the map in an Event with a fixed type code and queues it without a time, unlike the
	 * ViewInteractionEvents, which are queued with a press or gesture time.
	 */
	private void sendEvent(Map<String, Integer> params) {
		final Event event = new Event(3, params);
		eventQueue.add(event);
	}

	/**
	 * Raw screen coordinates are truncated to int and searched from getTargetView, which returns
	 * null once the window or its entry is gone.
	 */
	View findViewAt(MotionEvent event) {
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();

		return DisplayUtils.findViewAt(getTargetView(), x, y);
	}

	/**
	 * Record touch event. Use pending event if provided, otherwise use the event passed in
	 * @param event the main touch event
	 * @param pending the pending touch event
	 */
	final void recordTouch(MotionEvent event, PendingTouch pending) {
		try {
			// A PendingTouch brings the view captured at onDown; otherwise the view under the
			// event is looked up now, and without a view nothing is queued at all.
			View view = pending != null ? pending.getView() : findViewAt(event);

			if (view == null) {
				return;
			}

			// Dropping the PendingTouch sends a press on an excluded view down the raw-touch
			// branch, so only the action and a scaled position are sent, not the view.
			if (ViewFilter.isExcluded(view)) {
				pending = null;
			}

			// A PendingTouch while interactions are disabled matches neither branch, so nothing is
			// sent.
			if (pending != null && stateProvider.isUserInteractionsEnabled()) {
				eventQueue.add(new ViewInteractionEvent(view,
						pending.getType(),
						stateProvider.isHiddenInLayout(view),
						stateProvider.isRecordingViewTree(),
						pending.getX(),
						pending.getY()), pending.getTime());
			} else {
				if (pending == null) {
					float rawX = event.getRawX();
					float rawY = event.getRawY();

					// Scaled before truncation, e.g. raw (540.7, 1200.2) at scaling 0.5 gives
					// x=270 and y=600.
					final int x = (int) (rawX * stateProvider.getVideoScaling());
					final int y = (int) (rawY * stateProvider.getVideoScaling());

					Map<String, Integer> params = new HashMap<>(4);
					params.put("t", 0);
					params.put("act", event.getAction());
					params.put("x", x);
					params.put("y", y);

					sendEvent(params);
				}
			}
		} catch (Throwable t) {
			Log.w(AppConstants.TAG, "TouchListener Exception: ", t);
		}
	}

	/**
	 * Its switches are read at each use rather than cached, so a change applies from the next
	 * callback.
	 */
	public interface TouchListenerStateProvider {
		float getVideoScaling();

		boolean isRecordingViewTree();

		boolean isUserInteractionsEnabled();

		boolean isScrollEventsEnabled();

		boolean isHiddenInLayout(View view);
	}
}
