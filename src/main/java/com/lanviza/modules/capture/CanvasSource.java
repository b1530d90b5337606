/*
 * Supplies a canvas for drawing between beginFrame and endFrame calls, and receives log messages.
 */
package com.lanviza.modules.capture;

import android.graphics.Canvas;

import com.lanviza.events.LogEvent;

public interface CanvasSource extends LogEvent.LogSink {
    void beginFrame();

    Canvas getCanvas();

    void endFrame();
}
