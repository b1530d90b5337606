/*
 * Holds one recording session's token, collector client, start time and recorder Timer. It also
 * fans mute, unmute and quit out to registered listeners. start marks the session started and
 * creates the timer. quit stops the timer, quits every registered listener and leaves the session
 * inactive. isActive also turns false once the elapsed time reaches the configured length limit.
 */
package com.lanviza.engine;

import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.config.Options;
import com.lanviza.e.network.CollectorConfig;
import com.lanviza.e.network.ReportClientFactory;
import com.lanviza.utils.NameUtils;
import com.lanviza.utils.lifecycle.LogControl;
import com.lanviza.utils.lifecycle.LogSink;
import com.lanviza.queue.EventQueue;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

public class Session implements LogControl, LogSink {

	/**
	 * Computed once when the class loads, so every use in the process sees the same value.
	 */
	public final static String ANONYMOUS_ID = "anonymous-" + System.currentTimeMillis();

	private Timer recorderTimer;

	private String sessionToken = null;
	private String sessionId;

	private CollectorConfig endpoint;
	private long startTime = 0;

	private boolean enabled = true;
	private boolean started = false;

	private Options options;
	/**
	 * 5 * 60 * 1000 = 300000 ms. This class only stores it and exposes it through getTimeout and
	 * setTimeout.
	 */
	private long timeout = 1000 * 60 * 5; // 5 minutes

	private Set<LogControl> quitListeners = new HashSet<LogControl>();
	private Set<LogSink> muteListeners = new HashSet<LogSink>();

	/**
	 * Copies only the token and start time. Endpoint, timer, options and listeners stay at their
	 * defaults, and the copy is not started.
	 */
	public Session(Session session) {
		sessionToken = session.sessionToken;
		startTime = session.startTime;

	}

	// used by engine to set the start state
	public void start(String sessionToken, ReportClientFactory reportClientFactory, String endpoint) {
		this.sessionToken = sessionToken;

		if (!endpoint.startsWith("http://") && !endpoint.startsWith("https://")) {
			endpoint = "http://" + endpoint + "/services/";
		}

		Log.d(AppConstants.TAG, "Using " + NameUtils.toDisplayUrl(endpoint) + " as our endpoint for events");

		this.endpoint = reportClientFactory.createClient(endpoint);
		this.recorderTimer = new Timer("lanviza-recorder");
		this.started = true;
	}

	public Timer getTimer() {
		return recorderTimer;
	}

	public boolean isActive() {
		// reached time limit
		if (options != null && options.getSessionLengthLimit() != -1 && getElapsedTime() >= options.getSessionLengthLimit()) {
			return false;
		}
		return started;
	}

	@Override
	synchronized public boolean isMuted() {
		// The result is true only when every mute listener is muted, and also when there are none.
		// The first unmuted listener sets it to false, and the muted && check keeps it false from
		// then on.
		boolean muted = true;
		for (LogSink listener : muteListeners) {
			if (muted && listener.isMuted()) {
				muted = true;
			} else {
				muted = false;
			}
		}
		return muted;
	}

	@Override
	synchronized public void mute() {
		for (LogSink listener : muteListeners) {
			listener.mute();
		}
	}

	@Override
	synchronized public void quit() {
		// The timer is cancelled and then purged, which drops its cancelled tasks. It is set to
		// null so getTimer reflects the stopped state.
		started = false;
		if (recorderTimer != null) {
			recorderTimer.cancel();
			recorderTimer.purge();
			recorderTimer = null;
		}
		muteListeners.clear();

		EventQueue eventQueue = null;
		// Every non-queue listener is quit while the queue is still running. If several EventQueue
		// listeners are registered, only the last one iterated is kept and quit.
		for (LogControl listener : quitListeners) {
			if (!(listener instanceof EventQueue)) {
				listener.quit();
			} else {
				eventQueue = (EventQueue) listener;
			}
		}

		// the event queue is quit last
		if (eventQueue != null) {
			eventQueue.quit();
		}

		quitListeners.clear();
	}

	@Override
	synchronized public void unmute() {
		for (LogSink listener : muteListeners) {
			listener.unmute();
		}
	}

	synchronized public void removeMuteListener(LogSink listener) {
		muteListeners.remove(listener);
	}

	synchronized public void removeQuitListenersOfType(Class<?> classToRemove) {
		// Matches are collected first and removed afterwards, because removing from the set while
		// iterating it would throw ConcurrentModificationException. isAssignableFrom also matches
		// subclasses.
		Set<LogControl> filteredListeners = new HashSet<LogControl>();
		for (LogControl listener : quitListeners) {
			if (classToRemove.isAssignableFrom(listener.getClass())) {
				filteredListeners.add(listener);
			}
		}
		for (LogControl listener : filteredListeners) {
			quitListeners.remove(listener);
		}
	}

	public void setOptions(Options options) {
		this.options = options;
	}


	public void setEnabled(boolean value) {
		this.enabled = value;
	}

	synchronized public void removeQuitListener(LogControl listener) {
		quitListeners.remove(listener);
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public Session() {
	}

	synchronized public void addMuteListener(LogSink listener) {
		muteListeners.add(listener);
	}

	synchronized public void removeMuteListenersOfType(Class<?> classToRemove) {
		Set<LogSink> filteredListeners = new HashSet<LogSink>();
		for (LogSink listener : muteListeners) {
			if (classToRemove.isAssignableFrom(listener.getClass())) {
				filteredListeners.add(listener);
			}
		}
		for (LogSink listener : filteredListeners) {
			muteListeners.remove(listener);
		}
	}

	synchronized public void addQuitListener(LogControl listener) {
		quitListeners.add(listener);
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public CollectorConfig getEndpoint() {
		return endpoint;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getElapsedTime() {
		return System.currentTimeMillis() - startTime;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public String getSessionId() {
		return sessionId;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void resetStartTime() {
		startTime = System.currentTimeMillis();
	}
}
