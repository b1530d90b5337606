/*
 * Tracks a wait time that doubles after a slow snapshot and halves after a fast one, staying
 * between the starting value and MAX_INTERVAL_MS.
 */
package com.lanviza.modules.capture;

public class AdaptiveInterval {
	
	private final long minInterval;
	private long currentInterval;

	public static final long THRESHOLD_MS = 150;
	public static final long MAX_INTERVAL_MS = 32_000;
	
	public AdaptiveInterval(long initialInterval) {
		this.minInterval = initialInterval;
		this.currentInterval = initialInterval;
	}

	/**
	 * A duration of exactly THRESHOLD_MS leaves the interval unchanged; e.g. from 500, a 200 ms
	 * snapshot gives 1000 and a later 100 ms one gives 500 again.
	 */
	public void adjust(long snapshotDuration) {
		if (snapshotDuration > THRESHOLD_MS) {
			currentInterval = Math.min(MAX_INTERVAL_MS, currentInterval * 2);
		} else if (snapshotDuration < THRESHOLD_MS) {
			currentInterval = Math.max(minInterval, currentInterval / 2);
		}
	}
	
	public long getCurrentInterval() {
		return currentInterval;
	}
}
