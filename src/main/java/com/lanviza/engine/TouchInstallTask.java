/*
 * Periodic timer task that reattaches touch listeners to every current window root view. The task
 * holds the Session's monitor for each pass. It drops the TouchListeners registered before,
 * installs new ones and registers them for session mute and quit. It queues a log event when the
 * number of listened windows changes. It does nothing while muted, after quit, or once the session
 * is inactive.
 */
package com.lanviza.engine;

import android.util.Log;
import android.view.View;

import com.lanviza.AppConstants;
import com.lanviza.config.Options;
import com.lanviza.events.LogEvent;
import com.lanviza.util.platform.ScreenUtils;
import com.lanviza.utils.lifecycle.LogControl;
import com.lanviza.utils.lifecycle.LogSink;
import com.lanviza.modules.capture.HiddenViewRegistry;
import com.lanviza.modules.capture.TouchListener;
import com.lanviza.queue.EventQueue;

import java.util.TimerTask;

public class TouchInstallTask extends TimerTask implements LogControl, LogSink {

	private boolean muted = false;
	private boolean quit = false;
	/**
	 * Window count from the last run that found root views. It starts at 0, so a first run that
	 * installs nothing logs nothing.
	 */
	private int windowCount = 0;

	final Session session;
	final EventQueue queue;
	final Options options;
	final HiddenViewRegistry hiddenViewRegistry;

	public TouchInstallTask(Session session, EventQueue queue, Options options, HiddenViewRegistry hiddenViewRegistry) {
		this.session = session;
		this.queue = queue;
		this.options = options;
		this.hiddenViewRegistry = hiddenViewRegistry;
	}

	private TouchListener installTouchListener(View v) {
		try {
			TouchListener listener = TouchListener.installTouchListener(v, queue, new TouchListener.TouchListenerStateProvider() {
				@Override
				public float getVideoScaling() {
					return options.getVideoScaling();
				}

				@Override
				public boolean isRecordingViewTree() {
					return options.isRecordingViewTree();
				}

				@Override
				public boolean isHiddenInLayout(View view) {
					return hiddenViewRegistry.shouldBeHidden(view);
				}

				@Override
				public boolean isScrollEventsEnabled() {
					return options.isScrollEventsEnabled();
				}

				@Override
				public boolean isUserInteractionsEnabled() {
					return options.isUserInteractionsEnabled();
				}
			});
			return listener;
		} catch (Throwable t) {
			Log.w(AppConstants.TAG, "Cannot install touch listener", t);
			return null;
		}
	}

	@Override
	public void run() {
		if (!muted && !quit && session.isActive()) {
			// Session's synchronized methods use this same monitor, so mute, quit and isMuted from
			// other threads cannot interleave with the listener swap.
			synchronized (session) {
				View[] windowRoots = ScreenUtils.getRootViews();
				if (windowRoots != null) {
					// The earlier TouchListeners are only unregistered here, not quit or muted.
					session.removeMuteListenersOfType(TouchListener.class);
					session.removeQuitListenersOfType(TouchListener.class);
					int count = 0;
					for (View v : windowRoots) {
						TouchListener listener = installTouchListener(v);
						if (listener != null) {
							// Session.isMuted is true when every registered mute listener is
							// muted, including when there are none. So if no other mute listeners
							// are registered, each new listener starts muted.
							if (session.isMuted()) {
								listener.mute();
							}
							session.addMuteListener(listener);
							session.addQuitListener(listener);
							count++;
						}
					}
					// The count is logged only on change. Going from 2 to 3 windows queues
					// "Listening touches: 3 windows", and an unchanged count queues nothing. A run
					// with null roots leaves windowCount unchanged.
					if (windowCount != count) {
						queue.add(new LogEvent(LogEvent.LogLevel.I, "Listening touches: " + count + " windows"));
					}
					windowCount = count;
				}
			}
		}
	}

	@Override
	public boolean isMuted() {
		return muted;
	}

	@Override
	public void mute() {
		muted = true;
	}

	@Override
	public void quit() {
		quit = true;
	}

	@Override
	public void unmute() {
		muted = false;
	}
}
