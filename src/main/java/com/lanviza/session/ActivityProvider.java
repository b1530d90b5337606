package com.lanviza.session;

import android.app.Activity;

/**
 * Gives the activity that is resumed now.
 */
public interface ActivityProvider {

	/**
	 * @return the resumed activity, or null when none is.
	 */
	Activity getActivity();
}
