/*
 * Receives the outcome of a capture in one of three forms: a bitmap alone, a bitmap with its view
 * tree, states and bounds, or PixelData. It also supplies the stats event for each capture and
 * accepts log messages.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;

import com.lanviza.events.LogEvent;
import com.lanviza.events.PipelineStatsEvent;
import com.lanviza.utils.views.ViewBounds;
import com.lanviza.utils.views.ViewNode;

import java.util.List;
import java.util.Set;

public interface CaptureCallback extends LogEvent.LogSink {

    void onCapture(Bitmap screenShot, long captureTime);

    void onCaptureWithDetails(Bitmap result, ViewNode tree, Set<String> states, List<ViewBounds> rects, long captureTime);

    void onCaptureResult(PixelData result, long captureTime);

    PipelineStatsEvent newStats();

}
