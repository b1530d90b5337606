package com.lanviza.utils.views;

/**
 * Device rules for the capture path.
 */
public class CaptureFeatures {

	/**
	 * No device forces PixelCopy; the options decide.
	 */
	public static boolean isPixelCopyRequired() {
		// Constant false, so the capture options alone choose PixelCopy.
		return false;
	}
}
