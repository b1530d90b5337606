/*
 * Starts the visual-state phase of a WebView capture. Each WebView under the containers adds one
 * to the painter's shared pending count. On API 23 and later it also posts a visual state callback
 * keyed by its hash code. When no WebView is found, the tree is rendered without a callback and
 * the frame ends at once.
 */
package com.lanviza.modules.capture;

import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import java.util.List;

import com.lanviza.events.LogEvent;
import com.lanviza.utils.views.DisplayUtils;

class VisualStateCapture implements WebViewPainter.CaptureStarter {
    final WebViewPainter painter;
    final List<View> containers;
    final ViewCanvasRenderer renderer;

    @Override
    public void captureVisualStates() {
        int webviews = 0;

        for (View v: containers) {
            List<WebView> list = DisplayUtils.findViewsOfType(v, WebView.class);
            for (WebView webView : list) {
                webviews = webviews + 1;
                painter.pendingCount.incrementAndGet();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    long requestId = webView.hashCode();
                    // VisualStateListener checks this id again and only counts a completion whose
                    // id matches.
                    webView.postVisualStateCallback(requestId, new VisualStateListener(this, webView, requestId));
                } else {
                    // Below API 23 the count is still raised for this WebView, but no callback is
                    // posted.
                    painter.reporter.beginFrame();
                }
            }
        }

        if (webviews == 0) {
            painter.reporter.log(LogEvent.LogLevel.I, "Took a screenshot with 0 WebViews");
            renderer.renderTree(null);
            painter.reporter.endFrame();
        }
    }

    VisualStateCapture(WebViewPainter painter, List<View> containers, ViewCanvasRenderer renderer) {
        this.painter = painter;
        this.containers = containers;
        this.renderer = renderer;
    }
}
