/*
 * Captures a frame from a Unity GL view by queuing a Runnable on the view's own task queue, which
 * is found by reflection. The pixels are read on whatever thread drains that queue, and that
 * thread must hold a current EGL context. drawViews falls back to the supplied strategy when no
 * player class is given or no matching view exists. Only one reader may be outstanding at a time.
 * The reader reports raw pixels through onCaptureResult.
 */
package com.lanviza.modules.capture;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import com.lanviza.Consumer;
import com.lanviza.events.PipelineStatsEvent;
import com.lanviza.utils.NameUtils;
import com.lanviza.utils.views.DisplayUtils;
import com.lanviza.session.ActivityProvider;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Captures screenshots using Unity.
 */
public class UnityCapture implements CaptureStrategy {

    private final Class unityPlayerClass;
    private final ActivityProvider activityProvider;
    private final CaptureCallback resultSink;
    private final CaptureStrategy fallback;
    /**
     * The last queued reader. A new one is queued only after this one has finished.
     */
    private PixelReader activeReader = null;

    public UnityCapture(Class unityPlayerClass, ActivityProvider activityProvider,
                        CaptureStrategy fallback, CaptureCallback resultSink) {
        this.unityPlayerClass = unityPlayerClass;
        this.activityProvider = activityProvider;
        this.resultSink = resultSink;
        this.fallback = fallback;
    }

    /**
     * Find the view of the given class under the root view and read its pixels on its GL queue;
     * otherwise fall back to the other strategy
     */
    @Override
    public void drawViews(View[] views, PipelineStatsEvent stats) {
        if (unityPlayerClass == null) {
            fallback.drawViews(views, stats);
            return;
        }

        View root = findRootView(views);
        // While the previous reader has not run yet, this call returns without capturing and calls
        // neither the fallback nor the callback.
        if (!isReaderReady()) return;

        // Only the first matching view is read.
        List<View> glSurfaceViews = DisplayUtils.findViewsOfType(root, unityPlayerClass);
        if (glSurfaceViews.isEmpty()) {
            fallback.drawViews(views, stats);
        } else {

            stats.setMethod(PipelineStatsEvent.CaptureMode.LEGACY_UNITY);
            attachReader(glSurfaceViews.get(0), stats, resultSink);
        }
    }

    /**
     * Rectangle requests are ignored by this strategy.
     */
    @Override
    public void requestRects(Consumer<Consumer<Rect[]>> fn) {
    }

    private boolean isReaderReady() {
        return activeReader == null || activeReader.isDone();
    }

    private void attachReader(View unityView, PipelineStatsEvent pipelineStats,
                              CaptureCallback callback) {

        ConcurrentLinkedQueue<Runnable> queue = null;
        // Scans the view's declared fields for the queue type by class name. If several fields
        // match, the last one read wins. If none is found or access fails, nothing is queued and
        // no callback is made.
        Field[] fields = unityView.getClass().getDeclaredFields();
        for (Field field : fields) {

            if (field.getType().getName().equals(NameUtils.ClassNames.QUEUE_CLASS_NAME)) {

                field.setAccessible(true);

                try {
                    queue = (ConcurrentLinkedQueue<Runnable>) field.get(unityView);
                } catch (IllegalAccessException ignored) {
                }
            }
        }

        if (null != queue) {
            int width = unityView.getWidth();
            int height = unityView.getHeight();

            // One int per pixel: a 1080 by 1920 view needs 2,073,600 ints.
            int[] pixels = new int[width * height];

            IntBuffer pixelBuffer = IntBuffer.wrap(pixels);
            ((Buffer) pixelBuffer).position(0);

            PixelReader reader =
                    new PixelReader(pixels, pixelBuffer, width, height, pipelineStats, callback);

            // Recorded as activeReader as it is queued, so isReaderReady blocks further captures
            // until it has run.
            queue.add(activeReader = reader);
        }
    }

    /**
     * Prefers the activity's decor view when it is shown. Otherwise it takes the first given root,
     * so the array must not be empty.
     */
    private View findRootView(View[] activityRootViews) {

        Activity activity = activityProvider.getActivity();

        if (null != activity) {
            final View decor = activity.getWindow().getDecorView();
            if (decor.isShown()) return decor;
        }

        return activityRootViews[0];
    }

    private static class PixelReader implements Runnable {

        private final IntBuffer pixelBuffer;
        private final int[] pixels;
        private final CaptureCallback callback;
        private final int width;
        private final int height;
        private final PipelineStatsEvent stats;
        /**
         * Volatile because run sets it on the queue's thread while isReaderReady reads it on the
         * caller's thread.
         */
        private volatile boolean pending = true;

        public PixelReader(int[] pixels, IntBuffer buffer,
                           int width, int height,
                           PipelineStatsEvent stats,
                           CaptureCallback cb) {
            this.pixelBuffer = buffer;
            this.pixels = pixels;
            this.callback = cb;
            this.width = width;
            this.height = height;
            this.stats = stats;
        }

        @Override
        public void run() {
            long t = System.currentTimeMillis();

            EGL10 egl = (EGL10) EGLContext.getEGL();
            GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();

            // GL_RGBA with GL_UNSIGNED_BYTE packs four bytes per pixel into each int. Rows arrive
            // bottom row first, as GL returns them, and are passed on unchanged.
            gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);

            PixelData bitmapInfo = new PixelData(pixels, width, height);

            long d = System.currentTimeMillis() - t;
            stats.nextId();
            callback.onCaptureResult(bitmapInfo, d);
            // Cleared only after the callback returns, so no new reader can be queued while this
            // result is still being handed on.
            this.pending = false;
        }

        public boolean isDone() {
            return !pending;
        }
    }
}
