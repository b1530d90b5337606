/*
 * Draws a set of root views for one capture under its stats event, and answers requests for view
 * rectangles.
 */
package com.lanviza.modules.capture;

import android.graphics.Rect;
import android.view.View;

import com.lanviza.Consumer;
import com.lanviza.events.PipelineStatsEvent;

public interface CaptureStrategy {

    void drawViews(View[] views, PipelineStatsEvent stats);

    void requestRects(Consumer<Consumer<Rect[]>> consumer);
}
