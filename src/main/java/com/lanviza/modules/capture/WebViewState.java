/*
 * Takes a snapshot of a WebView's viewport, drawing state and content height so that two snapshots
 * can be compared, and forces the view onto a hardware layer until restoreLayer runs.
 * WebViewPainter keeps the first snapshot of each WebView, compares fresh ones against it, and
 * marks it invalid when they differ. Invalid never turns back to valid.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

public class WebViewState {
    /**
     * Only invalidate changes this, so each new snapshot starts valid.
     */
    private boolean valid = true;

    // strict view equality checks
    private final float scale;
    private final int scrollX;
    private final int scrollY;

    // drawing state
    private final Bitmap drawingCache;
    private final long drawingTime;
    private final int[] drawableState;
    private final long uniqueDrawingId; // api>=29
    private final int persistentDrawingCache;

    // html render
    private final int contentHeight;

    // layer type to restore later
    private final int layerType;
    private final Runnable restoreLayerType;

    public WebViewState(final WebView webView) {
        // update scroll position
        webView.computeScroll();

        // container proportions
        scale = webView.getScale();
        scrollX = webView.getScrollX();
        scrollY = webView.getScrollY();

        // drawable state
        drawableState = webView.getDrawableState();
        drawingCache = webView.getDrawingCache();
        persistentDrawingCache = webView.getPersistentDrawingCache();
        drawingTime = webView.getDrawingTime();
        // Below API 29 the id is 0 in every snapshot, so it never causes a mismatch there.
        uniqueDrawingId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? webView.getUniqueDrawingId() : 0;

        // html render
        contentHeight = webView.getContentHeight();

        // force a hardware layer until restoreLayer() is called
        layerType = webView.getLayerType();
        // The type is read before this switch. Once one snapshot has forced hardware, any later
        // snapshot of the same view records hardware as the type to restore.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        restoreLayerType = new Runnable() {
            @Override
            public void run() {
                webView.setLayerType(layerType, null);
            }
        };
    }

    public boolean isSameViewport(WebViewState rhs) {
        // Only scale and scroll are compared, so a change in content or drawing alone still counts
        // as the same viewport.
        return scale == rhs.scale && scrollX == rhs.scrollX && scrollY == rhs.scrollY;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof WebViewState) {
            WebViewState rhs = (WebViewState) obj;
            boolean sameContainer = scale == rhs.scale && scrollX == rhs.scrollX && scrollY == rhs.scrollY;
            // The arrays match only if their lengths match; the loop stops at the first mismatch.
            boolean sameDrawableState = drawableState.length == rhs.drawableState.length;
            for (int i=0; sameDrawableState && i<drawableState.length; i++) {
                sameDrawableState = sameDrawableState && drawableState[i] == rhs.drawableState[i];
            }
            boolean bothBitmapNull = drawingCache == null && rhs.drawingCache == null;
            // Two cached bitmaps match only if they have the same generation id and the same
            // pixels. One null and one non-null never match.
            boolean sameBitmap = (drawingCache != null && rhs.drawingCache != null) && drawingCache.getGenerationId() == rhs.drawingCache.getGenerationId() && drawingCache.sameAs(rhs.drawingCache);
            boolean samePersistentDrawingCache = persistentDrawingCache == rhs.persistentDrawingCache;
            // A new draw pass of the hierarchy between two snapshots changes this value, which
            // makes them unequal.
            boolean sameDrawingTime = drawingTime == rhs.drawingTime;
            boolean sameUniqueId = uniqueDrawingId == rhs.uniqueDrawingId;
            boolean sameHtmlContent = contentHeight == rhs.contentHeight;
            return sameContainer && sameDrawableState && samePersistentDrawingCache && sameDrawingTime && sameUniqueId && sameHtmlContent && (bothBitmapNull || sameBitmap);
        }

        return false;
    }

    public void invalidate() {
        valid = false;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Restores the layer type read when this snapshot was made. WebViewPainter calls this only on
     * its stored snapshots, in the delayed check.
     */
    public void restoreLayer() {
        restoreLayerType.run();
    }
}
