package com.lanviza.util.tasks;

import com.lanviza.utils.lifecycle.LogControl;

import java.util.TimerTask;

/**
 * A timer task that is cancelled when the session quits.
 */
public abstract class StoppableTask extends TimerTask implements LogControl {

	@Override
	public void quit() {
		// TimerTask.cancel stops future runs; a run already under way finishes.
		cancel();
	}
}
