package com.lanviza.modules.capture;

/**
 * Pixels read from GL: one int per pixel holding the RGBA bytes as read, rows from the bottom up.
 * The {@link ScreenshotDispatcher} converts them to ARGB and flips the rows.
 */
public class PixelData {

	private final int[] pixels;
	private final int width;
	private final int height;

	public PixelData(int[] pixels, int width, int height) {
		// The array is kept as given, not copied; toBitmap reads width * height entries from it.
		this.pixels = pixels;
		this.width = width;
		this.height = height;
	}

	public int[] getPixels() {
		return pixels;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
