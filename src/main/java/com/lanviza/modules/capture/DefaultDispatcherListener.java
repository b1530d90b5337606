package com.lanviza.modules.capture;

/**
 * Ignores every dispatcher outcome and never throttles.
 */
public class DefaultDispatcherListener implements ScreenshotDispatcher.Listener {

	/**
	 * Outcomes are ignored; a sender handed to onUploadFailed is simply dropped.
	 */
	@Override
	public void onSameScreenshot() {
		// no-op
	}

	@Override
	public void onBlackScreenshot() {
		// no-op
	}

	@Override
	public void onUploadSucceeded() {
		// no-op
	}

	@Override
	public void onUploadFailed(ScreenshotSender sender) {
		// no-op
	}

	@Override
	public void onEmptyBitmap() {
		// no-op
	}

	@Override
	public void onEmptyPixels() {
		// no-op
	}

	@Override
	public void onSkipped() {
		// no-op
	}

	@Override
	public boolean isThrottled() {
		// Never throttled.
		return false;
	}
}
