/*
 * When run at least longPressTimeout milliseconds after startTime and not cancelled, marks the
 * owning TouchGestureListener's press as long; it only ever sets longPressed, never clears it.
 */
package com.lanviza.modules.capture;

/**
 * Long Press Resolver
 */
class LongPressTimer implements TouchListener.CancellableRunnable {
	final TouchGestureListener gesture;
	private boolean cancelled;
	final long startTime;

	LongPressTimer(TouchGestureListener gesture, long startTime) {
		this.gesture = gesture;
		this.startTime = startTime;
		this.cancelled = false;
	}

	@Override
	public void run() {
		if (!cancelled) {
			gesture.longPressed = gesture.longPressed ||
					System.currentTimeMillis() - startTime >= gesture.longPressTimeout;
		}
	}

	@Override
	public void cancel() {
		cancelled = true;
	}

}
