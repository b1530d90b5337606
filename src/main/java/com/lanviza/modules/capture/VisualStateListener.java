/*
 * Receives the completion of one WebView's visual state request. When the last pending request
 * finishes, it renders the view tree with the painter's draw callback.
 */
package com.lanviza.modules.capture;

import android.webkit.WebView;

class VisualStateListener extends WebView.VisualStateCallback {
    final VisualStateCapture capture;

    final WebView webView;

    final long expectedId;

    @Override
    public void onComplete(long requestId) {
        // update the tracked state of this WebView
        capture.painter.refreshWebViewState(webView);

        // A completion with a different id still refreshes the state, but it leaves the shared
        // count unchanged.
        if (expectedId == requestId && capture.painter.pendingCount.decrementAndGet() == 0) {
            capture.renderer.renderTree(capture.painter.getCallback());
            capture.painter.refreshWebViewState(webView);
        }
    }

    VisualStateListener(VisualStateCapture capture, WebView webView, long expectedId) {
        this.capture = capture;
        this.webView = webView;
        this.expectedId = expectedId;
    }
}
