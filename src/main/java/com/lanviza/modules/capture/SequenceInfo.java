package com.lanviza.modules.capture;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Screenshot sequence counter, used from the main, worker and timer threads.
 */
public class SequenceInfo {

	private final AtomicInteger sequence = new AtomicInteger();

	public void reset() {
		// After reset the next nextSequence returns 1; getSequence returns 0 until then.
		sequence.set(0);
	}

	/**
	 * Increments, then returns the new value.
	 */
	public int nextSequence() {
		return sequence.incrementAndGet();
	}

	/**
	 * The current value, without incrementing.
	 */
	public int getSequence() {
		return sequence.get();
	}
}
