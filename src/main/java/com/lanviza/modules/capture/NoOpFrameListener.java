/*
 * Screenshot task listener that ignores skip, timeout and delay events, for callers that need
 * none.
 */
package com.lanviza.modules.capture;

public class NoOpFrameListener implements ScreenshotTask.ScreenshotListener {

	@Override
	public void onSkipped() {
		// no-op
	}

	@Override
	public void onTimeout(int preferredInterval) {
		// no-op
	}

	@Override
	public void onDelay(long duration) {
		// no-op
	}
}
