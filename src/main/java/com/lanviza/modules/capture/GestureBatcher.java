/*
 * Collects the scroll deltas of one touch gesture on one view and hands a copy to a BatchSink when
 * the gesture ends. A gesture is identified by the down time of its MotionEvent: onDown opens it,
 * onScroll appends deltas, and onFling, the next onDown or a scroll or fling with a different down
 * time closes it through flush. Every public method is synchronized, and once cancel has run the
 * sink is never called again.
 */
package com.lanviza.modules.capture;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lanviza.AppConstants;
import com.lanviza.events.ViewInteractionEvent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Batches the scroll distances of one gesture on a view and passes them to a BatchSink,
 * together with the fling velocity when a fling ends the gesture.
 */
public class GestureBatcher {
	public interface BatchSink {
		void onBatch(View view, List<ViewInteractionEvent.ScrollDistance> scrollDistances, ViewInteractionEvent.FlingVelocity flingVelocity, long time);
	}

	/**
	 * Set only by cancel; once true, flush returns at once and never delivers another batch.
	 */
	private boolean cancelled = false;

	private List<ViewInteractionEvent.ScrollDistance> scrollPoints;
	private View view;
	private long startTime;
	/**
	 * Down time of the open gesture, or 0 when none is open; flush delivers nothing while it is 0.
	 */
	private long downTime;
	private final BatchSink batchSink;

	public GestureBatcher(BatchSink sink) {
		this.view = null;
		this.startTime = 0;
		this.downTime = 0;
		scrollPoints = new LinkedList<>();
		this.batchSink = sink;
	}

	/**
	 * Flushes the previous gesture without a velocity before opening a new one; a null view stores
	 * down time 0, so the scrolls that follow are batched but never delivered.
	 */
	public synchronized void onDown(View view, MotionEvent event, long time) {
		try {
			flush(null);

			this.view = view;
			this.downTime = view == null ? 0 : event.getDownTime();
			this.startTime = time;
		} catch (Throwable t) {
			Log.w(AppConstants.TAG, "onDown", t);
		}
	}

	/**
	 * A null down event, or one from another gesture, closes the open gesture first, so the delta
	 * starts a fresh list; the delta is appended in either case.
	 */
	public synchronized void onScroll(MotionEvent initialDown, float distanceX, float distanceY) {
		try {
			if (null == initialDown || initialDown.getDownTime() != this.downTime) {
				flush(null);
			}

			// keep batching
			scrollPoints.add(new ViewInteractionEvent.ScrollDistance(distanceX, distanceY));
		} catch (Throwable t) {
			Log.w(AppConstants.TAG, "onScroll", t);
		}
	}

	/**
	 * Only a fling on the open gesture attaches its velocity; any other fling closes the open
	 * gesture without one and its velocity is dropped.
	 */
	public synchronized void onFling(MotionEvent initialDown, float velocityX, float velocityY) {
		try {
			if (null == initialDown || (initialDown.getDownTime() != this.downTime)) {
				flush(null);
			} else {
				flush(new ViewInteractionEvent.FlingVelocity(velocityX, velocityY));
			}
		} catch (Throwable t) {
			Log.w(AppConstants.TAG, "onFling", t);
		}
	}

	public synchronized void cancel() {
		flush(null);
		cancelled = true;
	}

	/**
	 * Delivers only when a view, a non-zero down time and at least one delta are present; the list
	 * is copied because scrollPoints is cleared and reused right after. startTime is not reset;
	 * the next onDown overwrites it.
	 */
	private void flush(ViewInteractionEvent.FlingVelocity flingVelocity) {
		if (cancelled) return;

		if (view != null && downTime != 0 && scrollPoints.size() > 0) {
			List<ViewInteractionEvent.ScrollDistance> points = new ArrayList<>(scrollPoints);
			if (null != batchSink) {
				batchSink.onBatch(view, points, flingVelocity, startTime);
			}
		}

		this.view = null;
		this.downTime = 0;

		scrollPoints.clear();
	}
}
