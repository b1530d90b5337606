package com.lanviza.engine;

import com.lanviza.events.DeviceConfigurationEvent;
import com.lanviza.utils.lifecycle.LogControl;
import com.lanviza.utils.lifecycle.LogSink;
import com.lanviza.queue.EventQueue;

import java.util.TimerTask;

/**
 * Retried on every run until the status-bar height is known. It then queues one device configuration event,
 * flushes, and cancels itself.
 */
public class DeferredEventTask extends TimerTask implements LogControl, LogSink {

	final private EventQueue queue;
	private boolean muted = false;
	private boolean quit = false;

	public DeferredEventTask(EventQueue queue) {
		this.queue = queue;
	}

	@Override
	public void quit() {
		this.quit = true;
		cancel();
	}

	@Override
	public void run() {
		// Muting only skips runs; quit stops the task for good.
		if (!muted && !quit) {
			DeviceConfigurationEvent event = new DeviceConfigurationEvent();
			if (event.hasStatusBarHeight()) {
				queue.add(event);
				queue.flush();
				quit();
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
	public void unmute() {
		muted = false;
	}

}
