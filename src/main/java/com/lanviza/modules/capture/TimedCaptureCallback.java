/*
 * Adapts a capture to a ScreenshotDataCallback that is answered at most once, with a 3 second
 * fallback. Whichever arrives first, a capture result or the timeout that scheduleTimeout posts on
 * the main looper, calls onCaptured and sets finished under this object's lock; later arrivals are
 * ignored. Every arrival, late ones included, then runs the pending action if one is set and
 * clears it, so the action runs at most once.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.lanviza.events.LogEvent;
import com.lanviza.events.PipelineStatsEvent;
import com.lanviza.utils.views.ScreenshotData;
import com.lanviza.utils.views.ViewBounds;
import com.lanviza.utils.views.ViewNode;

import java.util.List;
import java.util.Set;

public class TimedCaptureCallback implements CaptureCallback {

    private static final int TIMEOUT_MILLIS = 3 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ScreenshotDataCallback callback;
    private final LogEvent.LogSink delegate;
    /**
     * Guarded by this object's lock; once true, onCaptured is not called again.
     */
    private boolean finished = false;
    private final SequenceInfo sequence;
    private Runnable pendingAction;

    public TimedCaptureCallback(SequenceInfo sequence, LogEvent.LogSink sink, ScreenshotDataCallback callback) {
        this.callback = callback;
        this.delegate = sink;
        this.sequence = sequence;
    }

    /**
     * Cleared after running, so a second completion, such as the timeout firing after a real
     * capture, does not repeat the action.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    @Override
    public void log(LogEvent.LogLevel level, String message) {
        delegate.log(level, message);
    }

    public void scheduleTimeout(final DelayListener delayListener) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (TimedCaptureCallback.this) {
                    if (!finished) {
                        if (delayListener != null) {
                            // Reports the full timeout of 3000 ms as the delay before the null
                            // result is sent.
                            delayListener.onDelay(TIMEOUT_MILLIS);
                        }
                        if (callback != null) {
                            callback.onCaptured(null);
                        }

                        finished = true;
                    }

                    runPendingAction();
                }
            }
        }, TIMEOUT_MILLIS);
    }

    @Override
    public synchronized void onCaptureWithDetails(Bitmap screenShot, ViewNode tree, Set<String> states, List<ViewBounds> rects, long time) {
        if (!finished) {
            if (callback != null) {
                // A null screenshot still ends the wait, reported to the callback as a null
                // result.
                if (screenShot != null) {
                    callback.onCaptured(new ScreenshotData(Bitmap.createBitmap(screenShot), tree));

                } else {
                    callback.onCaptured(null);
                }

            }

            finished = true;
        }

        runPendingAction();
    }

    @Override
    public synchronized void onCaptureResult(PixelData result, long time) {
        // A PixelData result is never forwarded; it only ends the wait with a null result.
        if (!finished) {
            if (callback != null) {
                callback.onCaptured(null);
            }

            finished = true;
        }

        runPendingAction();
    }

    @Override
    public synchronized void onCapture(Bitmap screenShot, long time) {
        if (!finished) {
            if (callback != null) {
                if (screenShot != null) {
                    // No view tree is available on this path, so ScreenshotData gets null for it.
                    callback.onCaptured(new ScreenshotData(Bitmap.createBitmap(screenShot), null));

                } else {
                    callback.onCaptured(null);
                }

            }

            finished = true;

        }

        runPendingAction();
    }

    public void setPendingAction(Runnable action) {
        this.pendingAction = action;
    }

    @Override
    public PipelineStatsEvent newStats() {
        // Each stats event is tagged with the current sequence value.
        return new PipelineStatsEvent(sequence.getSequence());
    }
}
