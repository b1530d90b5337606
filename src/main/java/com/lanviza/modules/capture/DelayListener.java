/*
 * Callback that receives a delay as one long duration value.
 */
package com.lanviza.modules.capture;

public interface DelayListener {
	void onDelay(long duration);
}
