package com.lanviza.utils.views;

import android.graphics.Rect;

/**
 * The on-screen bounds of one view, as collected by {@link DisplayUtils#getViewBounds}.
 */
public class ViewBounds {

	public final Rect bounds;

	public ViewBounds(Rect bounds) {
		// Stored as given. getViewBounds passes a new Rect for each view.
		this.bounds = bounds;
	}
}
