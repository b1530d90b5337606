/*
 * Turns GestureDetector callbacks into press records and scroll batches for its TouchListener.
 * onDown finds the view under the finger, timestamps the press and creates a LongPressTimer; a
 * confirmed single tap runs that timer to choose between a long and a short press, and a double
 * tap is recorded as DOUBLE. Scrolls and flings go to the TouchListener's GestureBatcher when
 * scroll events are enabled. Each callback except a normal onDown ends by clearing the press
 * state, and while the TouchListener is muted or finished nothing is recorded.
 */
package com.lanviza.modules.capture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lanviza.events.ViewInteractionEvent;
import com.lanviza.utils.views.DisplayUtils;

/**
 * Listens to gestures and reports taps and scrolls to the owning TouchListener
 */
class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {
	final TouchListener touchListener;
	/**
	 * Read once when the listener is built, in milliseconds.
	 */
	final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
	/**
	 * Set by LongPressTimer and reset by cancelPress; read when a confirmed tap's PendingTouch is
	 * built.
	 */
	boolean longPressed = false;
	private TouchListener.CancellableRunnable pendingTimer;
	private View pressedView;
	/**
	 * Wall-clock time of the last onDown, used both as the recorded press time and as the gesture
	 * start handed to the batcher.
	 */
	private long pressTime;

	TouchGestureListener(TouchListener touchListener) {
		this.touchListener = touchListener;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Muted or finished: nothing is recorded and the press is cleared, but the gesture is
		// still reported as handled.
		if (touchListener.muted || touchListener.finished) {
			cancelPress();
			return true;
		}

		if (touchListener.stateProvider.isScrollEventsEnabled()) {
			touchListener.gestureBatcher.onScroll(e1, distanceX, distanceY);
		}

		// Clearing here means a scroll never leaves a pressed view or long-press timer behind for
		// a later tap.
		cancelPress();
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (touchListener.muted || touchListener.finished) {
			cancelPress();
			return true;
		}

		if (touchListener.stateProvider.isScrollEventsEnabled()) {
			touchListener.gestureBatcher.onFling(e1, velocityX, velocityY);
		}

		cancelPress();
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		if (touchListener.muted || touchListener.finished) {
			cancelPress();
			return true;
		}

		// The timer is never scheduled; running it here, at confirmation, marks the press long if
		// enough time has passed since onDown, e.g. with a 500 ms timeout, down at 1000 and
		// confirmation at 1600 gives LONG.
		if (pendingTimer != null) {
			pendingTimer.run();
		}

		// View and time come from the last onDown, while the coordinates are those of the
		// confirming event.
		TouchListener.PendingTouch pendingTouch = new TouchListener.PendingTouch(longPressed ? ViewInteractionEvent.PressKind.LONG : ViewInteractionEvent.PressKind.SHORT,
				pressedView,
				pressTime,
				event.getRawX(),
				event.getRawY());

		touchListener.recordTouch(event, pendingTouch);

		cancelPress();

		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		if (touchListener.muted || touchListener.finished) {
			cancelPress();
			return true;
		}

		// Uses the view and time stored by the latest onDown whose press has not been cleared.
		TouchListener.PendingTouch pendingTouch = new TouchListener.PendingTouch(ViewInteractionEvent.PressKind.DOUBLE, pressedView, pressTime, event.getRawX(), event.getRawY());

		touchListener.recordTouch(event, pendingTouch);

		cancelPress();

		return true;
	}

	/**
	 * Only clears the press; the double tap itself is recorded in onDoubleTap.
	 */
	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		cancelPress();
		return true;
	}

	@Override
	public boolean onDown(MotionEvent event) {
		if (touchListener.muted || touchListener.finished) {
			cancelPress();
			return true;
		}

		// Resetting longPressed first keeps an earlier long press from carrying over into this
		// one.
		cancelPress();
		startPress(event);

		if (touchListener.stateProvider.isScrollEventsEnabled()) {
			// The batcher gets the nearest scrollable ancestor of the pressed view, not the view
			// itself, with pressTime as the gesture start.
			touchListener.gestureBatcher.onDown(DisplayUtils.findScrollableParent(pressedView), event, pressTime);
		}

		return true;
	}

	/**
	 * View and time are captured once, at the down event; the new LongPressTimer is kept rather
	 * than posted, and only onSingleTapConfirmed runs it.
	 */
	private void startPress(MotionEvent event) {
		pressedView = touchListener.findViewAt(event);

		pressTime = System.currentTimeMillis();
		pendingTimer = new LongPressTimer(TouchGestureListener.this, pressTime);
	}

	/**
	 * pressTime is left untouched; only the timer, the long-press flag and the view are reset.
	 */
	private void cancelPress() {
		if (null != pendingTimer) {
			pendingTimer.cancel();
			pendingTimer = null;
		}

		longPressed = false;
		pressedView = null;
	}
}
