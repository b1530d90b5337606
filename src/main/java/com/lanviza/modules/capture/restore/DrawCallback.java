package com.lanviza.modules.capture.restore;

import android.graphics.Canvas;

/**
 * One drawing step on a canvas; parent, when not null, is the step it wraps.
 */
public interface DrawCallback {

	void draw(Canvas canvas, DrawCallback parent);
}
