package com.lanviza.modules.capture.restore;

/**
 * Puts back one change made to a live view for a capture pass.
 */
public interface StateRestorer {

	void restore();
}
