/*
 * Draws the activity's root views into one bitmap and reports it, with an optional view tree and
 * layer set, through onCaptureWithDetails. captureBitmap chooses among three paths: a
 * WebViewPainter when web views and escaped texts are present, direct rendering with
 * ViewCanvasRenderer, or the ScreenshotCapturer pixel-copy path after each LayoutRefresher visits
 * the views. Every path reports through a CanvasSource, where only the first beginFrame or
 * endFrame call reports. The setters write into one settings object that the renderers, refreshers
 * and report read.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.HandlerThread;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import com.lanviza.AppConstants;
import com.lanviza.Consumer;
import com.lanviza.events.LogEvent;
import com.lanviza.events.PipelineStatsEvent;
import com.lanviza.utils.NameUtils;
import com.lanviza.utils.views.DisplayUtils;
import com.lanviza.utils.views.ViewBounds;
import com.lanviza.utils.views.ViewNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Captures screenshots using the Android view hierarchy.
 */
public class ViewCaptureEngine implements CaptureStrategy {

    private final HiddenViewRegistry hiddenRegistry;
    private final CaptureCallback resultSink;
    private final HandlerThread workerThread;
    private Consumer<Consumer<Rect[]>> rectsSource = null;
    private DefaultCaptureSettings settings = new DefaultCaptureSettings();
    /**
     * Visited in insertion order for each view before a pixel-copy capture.
     */
    private List<LayoutRefresher> viewHandlers = new LinkedList<>();

    public ViewCaptureEngine(HiddenViewRegistry hiddenRegistry, CaptureCallback resultSink) {
        this(hiddenRegistry, null, resultSink);
    }

    public ViewCaptureEngine(HiddenViewRegistry hiddenRegistry, HandlerThread workerThread, CaptureCallback resultSink) {
        this.hiddenRegistry = hiddenRegistry;
        this.workerThread = workerThread;
        this.resultSink = resultSink;

        this.viewHandlers.add(new ConstraintLayoutRelayout());
        this.viewHandlers.add(new RecyclerViewFixer());
    }

    /**
     * Measure the views, and capture the screen using {@link #captureBitmap}
     */
    @Override
    public void drawViews(View[] activityRootViews, PipelineStatsEvent stats) {
        List<View> views = DisplayUtils.toViewList(activityRootViews);

        int height = DisplayUtils.computeHeight(views);
        // incomplete is true when toViewList returned a different number of views than roots were
        // given. Only the pixel-copy path receives it.
        captureBitmap(DisplayUtils.computeWidth(views), height, hiddenRegistry, views, views.size() != activityRootViews.length, stats, resultSink);
    }

    @Override
    public void requestRects(Consumer<Consumer<Rect[]>> fn) {
        // Stored for the next pixel-copy capturer.
        this.rectsSource = fn;
    }

    /**
     * Draw the views into a new bitmap, with the legacy renderer or with pixel copy, and report it to the callback
     */
    private void captureBitmap(final int width, final int height,
                               final HiddenViewRegistry hiddenViewProvider,
                               final List<View> views,
                               boolean incomplete,
                               final PipelineStatsEvent stats,
                               final CaptureCallback cb) {

        try {
            // Each early failure reports an all-null result with time 0 instead of throwing. This
            // covers no views, a zero or negative size, and bitmap allocation running out of
            // memory.
            if (views.isEmpty()) {
                cb.onCaptureWithDetails(null, null, null, null, 0);
                return;
            }
            if (width <= 0 || height <= 0) {
                cb.onCaptureWithDetails(null, null, null, null, 0);
                return;
            }

            final Bitmap bitmap;
            try {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError err) {
                Log.e(AppConstants.TAG, NameUtils.LogMessages.BITMAP_ALLOC_FAILED, err);
                cb.onCaptureWithDetails(null, null, null, null, 0);
                return;
            }

            int webViewCount = DisplayUtils.countOfType(views, WebView.class, 1);
            int surfaceViewCount = DisplayUtils.countOfType(views, SurfaceView.class, 1);
            final Set<String> escapedTexts = hiddenViewProvider.getEscapedTexts();
            final List<ViewBounds> viewInfos = new ArrayList<ViewBounds>();
            final HashSet<String> softwareLayers = new HashSet<>();

            // Shared by all three paths so that each capture delivers exactly one report.
            final CanvasSource canvasSource = new CanvasSource() {
                private long startTime = System.currentTimeMillis();
                private boolean done = false;
                private Bitmap frameBitmap = bitmap;

                // Each call draws on a mutable copy of the previous frame and recycles the old
                // bitmap. frameBitmap therefore always holds the latest drawing, which endFrame
                // reports.
                @Override
                public synchronized Canvas getCanvas() {
                    Bitmap newBitmap = frameBitmap.copy(bitmap.getConfig(), true);
                    frameBitmap.recycle();
                    frameBitmap = newBitmap;
                    return new Canvas(newBitmap);
                }

                @Override
                public void log(LogEvent.LogLevel level, String message) {
                    cb.log(level, message);
                }

                @Override
                public synchronized void beginFrame() {
                    if (done) return;

                    stats.nextId();
                    done = true;

                    cb.onCaptureWithDetails(null, null, null, null, 0);
                }

                @Override
                public synchronized void endFrame() {
                    if (done) return;

                    stats.nextId();
                    done = true;

                    ViewNode reportedTree = null;

                    // Cleared before buildTree fills it, so the set holds only this frame's
                    // layers. The tree and layers are reported only when their settings are on.
                    // The time is measured from when canvasSource was created.
                    softwareLayers.clear();
                    ViewNode viewTree = DisplayUtils.buildTree(views, hiddenViewProvider, width, height, softwareLayers);

                    if (settings.isRecordingViewTree()) {
                        reportedTree = viewTree;
                    }

                    cb.onCaptureWithDetails(
                            frameBitmap,
                            reportedTree,
                            settings.isIncludeSoftwareLayers() ? softwareLayers : null,
                            viewInfos,
                            System.currentTimeMillis() - startTime
                    );
                }
            };

            final Canvas c = new Canvas(bitmap);

            // Any web view combined with a non-empty set of escaped texts sends the capture to the
            // painter.
            if (webViewCount > 0 && escapedTexts.size() > 0) {

                stats.setMethod(PipelineStatsEvent.CaptureMode.LEGACY);

                ViewCanvasRenderer renderer =
                        new ViewCanvasRenderer(c, views, viewInfos, hiddenViewProvider, settings);

                WebViewPainter webViewPainter =
                        new WebViewPainter(escapedTexts, views, renderer, canvasSource);

                webViewPainter.startCapture();

            } else if (!settings.isUsingPixelCopy() || Build.VERSION.SDK_INT < Build.VERSION_CODES.N || (surfaceViewCount == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
                // Legacy rendering applies when pixel copy is off, below Android N, or below
                // Android O with no SurfaceView. On API 25 with no SurfaceView this path runs,
                // while one SurfaceView there selects pixel copy. The tree is drawn straight into
                // bitmap, which endFrame reports unless getCanvas was called.
                stats.setMethod(PipelineStatsEvent.CaptureMode.LEGACY);

                final ViewCanvasRenderer renderer = new ViewCanvasRenderer(c, views, viewInfos, hiddenViewProvider, settings);

                renderer.renderTree(null);

                canvasSource.endFrame();
                canvasSource.log(LogEvent.LogLevel.I, "Took a screenshot with 0 hidden web elements");
            } else {
                stats.setMethod(PipelineStatsEvent.CaptureMode.PIXEL_COPY);

                // Layout refreshers run only on this path, before the capturer reads the views.
                handleViews(views);

                ScreenshotCapturer capturer = new ScreenshotCapturer(c, views, incomplete, viewInfos, hiddenViewProvider, settings, rectsSource, workerThread, canvasSource);

                capturer.captureAll();
            }


        } catch (Throwable ex) {
            // Any exception from a path is logged and reported as an empty result.
            Log.e(AppConstants.TAG, NameUtils.LogMessages.CAPTURE_FAILED, ex);
            cb.onCaptureWithDetails(null, null, null, null, 0);
        }
    }

    private void handleViews(List<View> views) {
        for (View view : views) {
            handleView(view);
        }
    }

    private void handleView(View view) {
        for (LayoutRefresher handler : viewHandlers) {
            handler.visit(view, settings);
        }
    }

    /**
     * Each setter changes the shared settings object, which a capture reads when it runs.
     */
    public void setSkipInvisibleStates(boolean b) {
        settings.setSkipInvisibleStates(b);
    }

    public void setScale(float n) {
        settings.setSimilarityThreshold(n);
    }

    public void setFixRecyclerViews(boolean b) {
        settings.setFixRecyclerViews(b);
    }

    public void setMaskSensitiveViews(boolean b) {
        settings.setMaskSensitiveViews(b);
    }

    public void setRedrawAppBar(boolean b) {
        settings.setRedrawAppBar(b);
    }

    public void setInvalidatingNativeViews(boolean b) {
        settings.setInvalidatingNativeViews(b);
    }

    public void setUsingPixelCopy(boolean b) {
        settings.setUsingPixelCopy(b);
    }

    public void setIncludeSoftwareLayers(boolean b) {
        settings.setIncludeSoftwareLayers(b);
    }

    public void setRecordingViewTree(boolean b) {
        settings.setRecordingViewTree(b);
    }

    public void setRelayoutConstraintLayouts(boolean b) {
        settings.setRelayoutConstraintLayouts(b);
    }
}
