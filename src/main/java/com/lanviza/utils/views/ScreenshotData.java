package com.lanviza.utils.views;

import android.graphics.Bitmap;

/**
 * A captured screen: the bitmap and, when one was built, its view tree.
 */
public class ScreenshotData {

	private final Bitmap bitmap;
	private final ViewNode viewNode;

	public ScreenshotData(Bitmap bitmap, ViewNode viewNode) {
		// Stored as given, not copied. Whoever recycles the bitmap recycles it for every holder.
		this.bitmap = bitmap;
		this.viewNode = viewNode;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * May be null.
	 */
	public ViewNode getViewNode() {
		return viewNode;
	}
}
