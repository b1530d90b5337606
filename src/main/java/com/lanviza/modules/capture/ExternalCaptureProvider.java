/*
 * Captures a screenshot by running a supplied task; the bitmap arrives later through
 * onBitmapReady, which passes it to the result sink together with the elapsed time. drawViews must
 * come first, because it records the start time and the stats object that onBitmapReady uses. If
 * the task throws, the same views and stats go to the fallback strategy instead.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.lanviza.AppConstants;
import com.lanviza.Consumer;
import com.lanviza.events.PipelineStatsEvent;

public class ExternalCaptureProvider implements CaptureStrategy {
    private final CaptureCallback resultSink;
    private final Runnable captureRunnable;
    /**
     * This is zero until the first drawViews call, and each call overwrites it. Overlapping
     * captures therefore share one start time.
     */
    private long startTime = 0;
    private final CaptureStrategy fallbackProvider;
    private PipelineStatsEvent stats;

    public ExternalCaptureProvider(Runnable captureRunnable, CaptureStrategy fallbackProvider, CaptureCallback resultSink) {
        this.captureRunnable = captureRunnable;
        this.fallbackProvider = fallbackProvider;
        this.resultSink = resultSink;
    }
    @Override
    public void requestRects(Consumer<Consumer<Rect[]>> consumer) { }

    @Override
    public void drawViews(View[] views, PipelineStatsEvent stats) {
        try {
            this.startTime = System.currentTimeMillis();
            this.stats = stats;
            stats.setMethod(PipelineStatsEvent.CaptureMode.EXTERNAL);

            this.captureRunnable.run();
        } catch (Throwable t) {
            Log.e(AppConstants.TAG, "Error during taking screenshots by external provider.", t);
            // The fallback receives the same stats object, already marked EXTERNAL by the line
            // above.
            this.fallbackProvider.drawViews(views, stats);
        }
    }

    /**
     * Expects drawViews to have run first; otherwise stats is null. Duration is measured from
     * the start of the most recent drawViews.
     */
    public void onBitmapReady(Bitmap bitmap) {
        this.stats.nextId();

        long duration = System.currentTimeMillis() - this.startTime;
        this.resultSink.onCapture(bitmap, duration);
    }
}
