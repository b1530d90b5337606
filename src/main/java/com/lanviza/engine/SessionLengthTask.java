/*
 * One-shot TimerTask that runs once the session length limit has passed. It tells every
 * SessionStateListener the limit in seconds and can queue a TimedMarkerEvent. It then calls the
 * LengthCallback. The volatile expired flag makes run fire at most once. quit sets that flag, and
 * reschedule swaps in a fresh task that starts a full limit later.
 */
package com.lanviza.engine;

import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.SessionStateListener;
import com.lanviza.config.Options;
import com.lanviza.events.TimedMarkerEvent;
import com.lanviza.utils.lifecycle.LogControl;
import com.lanviza.queue.EventQueue;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SessionLengthTask extends TimerTask implements LogControl {
	private EventQueue queue;
	private Options options;
	private volatile boolean expired = false;
	private List<SessionStateListener> listeners;
	private Timer timer;
	private LengthCallback callback;

	public SessionLengthTask(EventQueue queue, Options options, Timer timer,
			List<SessionStateListener> listeners, LengthCallback callback) {
		this.queue = queue;
		this.options = options;
		this.listeners = listeners;
		this.timer = timer;
		this.callback = callback;
	}

	/**
	 * This task is only marked expired, not cancelled, so its pending run returns early. The
	 * caller must keep the returned task, because quitting or rescheduling the old one no longer
	 * affects the new one.
	 */
	public SessionLengthTask reschedule() {
		synchronized (this) {
			this.quit();
			SessionLengthTask newTask = new SessionLengthTask(queue, options, timer, listeners, callback);
			// A new instance is needed because java.util.Timer throws IllegalStateException if the
			// same TimerTask is scheduled twice.
			timer.schedule(newTask, options.getSessionLengthLimit());
			return newTask;
		}
	}

	@Override
	public synchronized final void run() {
		if (expired) {
			return;
		}
		onLengthReached();
	}

	private void fireLengthReached(boolean includeEvent) {
		// Set before the listeners are notified, so a run already waiting on the monitor finds the
		// task expired.
		expired = true;
		Log.v(AppConstants.TAG, "Session is longer than limit of " + Math.floor(options.getSessionLengthLimit()) + " miliseconds");
		for (SessionStateListener listener : listeners) {
			// The limit is converted from milliseconds to seconds by dividing by 1000, for both
			// the listeners and the marker event.
			listener.onSessionLengthReached(options.getSessionLengthLimit() / 1000);
		}
		if (includeEvent) {
			queue.add(new TimedMarkerEvent(options.getSessionLengthLimit() / 1000));
		}
		callback.onExpired();
	}

	/**
	 * Schedules this task to run once the session length limit passes
	 */
	public void schedule() {
		timer.schedule(this, options.getSessionLengthLimit());
	}

	/**
	 * Unlike run, this does not check expired, so a direct call fires even after quit or an
	 * earlier firing.
	 */
	public synchronized final void onLengthReached() {
		fireLengthReached(true);
	}

	public synchronized final void onLengthReachedSilently() {
		fireLengthReached(false);
	}

	@Override
	public synchronized final void quit() {
		expired = true;
	}

	public interface LengthCallback {
		void onExpired();
	}
}
