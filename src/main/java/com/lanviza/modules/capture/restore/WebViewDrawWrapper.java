package com.lanviza.modules.capture.restore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.lanviza.AppConstants;

import java.lang.reflect.Method;

/**
 * This View class displays a WebView
 */
public class WebViewDrawWrapper extends View {

    private WebView webView;

    private boolean drawn = false;

    public WebViewDrawWrapper(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        try {
            // Once a first bitmap has been passed through, drawn stays true and this wrapper never
            // draws the WebView again.
            if (webView != null && !drawn) {

                // Looked up on WebView itself, so subclasses that do not override onDraw are found
                // too; invoke still dispatches to any override.
                Method onDraw = WebView.class.getDeclaredMethod("onDraw", Canvas.class);

                onDraw.setAccessible(true);

                final CanvasProxy proxy = new CanvasProxy(canvas) {

                    @Override
                    public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                        // Only the first drawBitmap call reaches the real canvas; later calls are
                        // dropped.
                        if (drawn) {
                            return;
                        }

                        super.drawBitmap(bitmap, left, top, paint);
                        drawn = true;
                    }

                    @Override
                    public boolean isHardwareAccelerated() {
                        // Reports the real canvas's acceleration state instead of the proxy's own.
                        return canvas.isHardwareAccelerated();
                    }
                };

                onDraw.invoke(webView, proxy);
            }

        } catch (OutOfMemoryError e) {
            Log.e(AppConstants.TAG, "WebViewWrapper onDraw: OutOfMemoryError ", e);
        } catch (Throwable e) {
            // noinspection StatementWithEmptyBody
            if (e instanceof NoSuchMethodException) {
                // no op
            } else {
                Log.e(AppConstants.TAG, "WebViewWrapper onDraw: Exception ", e);
            }
        }
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }
}
