package com.lanviza.engine;

import com.lanviza.events.DeviceConfigurationEvent;
import com.lanviza.utils.lifecycle.LogControl;
import com.lanviza.utils.lifecycle.LogSink;
import com.lanviza.queue.EventQueue;

import java.util.TimerTask;

/**
 * Retried on every run until nextId() succeeds. It then queues one device configuration event,
 * flushes, and cancels itself.
 */
class DeferredEventTask extends TimerTask implements LogControl, LogSink {

	final private EventQueue queue;
	private boolean muted = false;
	private boolean quit = false;

	DeferredEventTask(EventQueue queue) {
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
			if (event.nextId()) {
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
