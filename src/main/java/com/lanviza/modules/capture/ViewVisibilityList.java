package com.lanviza.modules.capture;

import java.util.ArrayList;

/**
 * The visibility snapshots of the views hidden in one pixel-copy capture.
 */
class ViewVisibilityList extends ArrayList<ViewVisibility> {

	public boolean hasViews() {
		return !isEmpty();
	}

	/**
	 * True when every snapshot still holds.
	 */
	public boolean isConsistent() {
		// An empty list is consistent; the first snapshot that fails stops the check.
		for (ViewVisibility visibility : this) {
			if (!visibility.checkVisibility()) {
				return false;
			}
		}
		return true;
	}
}
