package com.lanviza.utils.views;

import android.view.View;

/**
 * Tells which views touch recording leaves out.
 */
public class ViewFilter {

	/**
	 * Nothing marks a view as excluded, so no view is.
	 */
	public static boolean isExcluded(View view) {
		// Constant false: every view reaches touch recording whatever the argument.
		return false;
	}
}
