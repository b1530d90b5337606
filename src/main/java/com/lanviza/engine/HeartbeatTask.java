/*
 * Keeps the event stream alive: each timer run adds one NOP event and flushes the queue, unless
 * the task is muted or has quit. Quitting only sets a flag and does not cancel the TimerTask. The
 * timer keeps calling run, which then does nothing.
 */
package com.lanviza.engine;

import com.lanviza.events.Event;
import com.lanviza.utils.lifecycle.LogControl;
import com.lanviza.utils.lifecycle.LogSink;
import com.lanviza.queue.EventQueue;

import java.util.TimerTask;

public class HeartbeatTask extends TimerTask implements LogControl, LogSink {

	private EventQueue queue;
	private boolean muted = false;
	private boolean quit = false;

	public HeartbeatTask(EventQueue queue) {
		this.queue = queue;
	}

	@Override
	public void run() {
		if (!muted && !quit) {
			Event heartBeat = new Event(Event.NOP_TYPE);
			queue.add(heartBeat);
			queue.flush();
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
