/*
 * Draws a set of root views onto one canvas, each shifted to its on-screen position, and collects
 * their bounds into the caller's list. Before each root is drawn, prepareViews alters its subtree
 * for the duration of the draw: replacement views are inserted beside surface, texture and web
 * views, sensitive text is made transparent, and views with registry-hidden ids get zero alpha.
 * Every change is recorded as a StateRestorer, and drawView undoes them in a finally block, so the
 * live UI is restored even if drawing throws.
 */
package com.lanviza.modules.capture;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.utils.NameUtils;
import com.lanviza.utils.views.DisplayUtils;
import com.lanviza.utils.views.ViewBounds;
import com.lanviza.modules.capture.restore.AlphaRestorer;
import com.lanviza.modules.capture.restore.DrawCallback;
import com.lanviza.modules.capture.restore.SurfaceReplacementView;
import com.lanviza.modules.capture.restore.TextColorRestorer;
import com.lanviza.modules.capture.restore.TextureViewReplacement;
import com.lanviza.modules.capture.restore.StateRestorer;
import com.lanviza.modules.capture.restore.ViewSwapRestorer;
import com.lanviza.modules.capture.restore.WebViewDrawWrapper;
import com.lanviza.modules.capture.restore.DrawDisabler;

import java.util.ArrayList;
import java.util.List;

public class ViewCanvasRenderer {

    /**
     * Fully transparent; used as a text color to blank text without changing layout.
     */
    private static final int TRANSPARENT = Color.argb(0, 0, 0, 0);
    private final List<View> views;
    private final HiddenViewRegistry hiddenRegistry;
    private final Canvas canvas;
    /**
     * Owned by the caller and appended to on each render; nothing here clears it, so repeated
     * renders accumulate bounds.
     */
    private final List<ViewBounds> viewBounds;
    private final CaptureSettings settings;

    public ViewCanvasRenderer(Canvas canvas, List<View> views, List<ViewBounds> viewBounds, HiddenViewRegistry hiddenRegistry, CaptureSettings settings) {
        this.canvas = canvas;
        this.views = views;
        this.viewBounds = viewBounds;
        this.hiddenRegistry = hiddenRegistry;
        this.settings = settings;
    }

    /**
     * With a callback, drawing is handed to callback.draw, which gets the canvas and a
     * DrawCallback. That DrawCallback first draws any parent it is given and then the views.
     * Without a callback the views are drawn directly. In both paths bounds are added for every
     * root view, including ones drawView skips as hidden.
     */
    public void renderTree(DrawCallback callback) {
        if (callback != null) {
            callback.draw(canvas, new DrawCallback() {
                @Override
                public void draw(Canvas canvas, DrawCallback parent) {
                    if (parent != null) {
                        parent.draw(canvas, null);
                    }

                    for (View view : views) {
                        drawView(canvas, hiddenRegistry, view);

                        viewBounds.addAll(DisplayUtils.getViewBounds(view));
                    }
                }
            });

        } else {
            for (View view : views) {
                drawView(canvas, hiddenRegistry, view);

                viewBounds.addAll(DisplayUtils.getViewBounds(view));
            }
        }
    }

    private void drawView(Canvas canvas, HiddenViewRegistry registry, View view) {
        if (registry.shouldBeHidden(view)) {
            return;
        }

        // setMatrix replaces the whole canvas matrix rather than concatenating, so each root
        // starts from a pure translation: a root at screen position (40, 300) is drawn 40 px right
        // and 300 px down.
        int[] coords = new int[2];
        Matrix matrix = new Matrix();

        view.getLocationOnScreen(coords);
        matrix.setTranslate(coords[0], coords[1]);

        canvas.setMatrix(matrix);

        // Preparation must come before draw and restoration after it; the finally block keeps the
        // app's views from being left altered if draw throws.
        ViewRestoreList restoreList = prepareViews(view, registry, null);

        try {
            view.draw(canvas);

        } finally {
            restoreViews(restoreList);
        }
    }

    private void restoreViews(ViewRestoreList restoreList) {
        // Restorers run in the order they were added, not in reverse.
        for (StateRestorer restorer : restoreList.restorers) {
            restorer.restore();
        }
    }

    /**
     * Returns the restorers for every change made to the view's subtree; surface, texture and web
     * views that the filter hides are left untouched.
     */
    private ViewRestoreList prepareViews(View view, HiddenViewRegistry filter, CaptureCallback events) {
        ViewRestoreList list = new ViewRestoreList();

        {
            List<SurfaceView> surfaceViews = DisplayUtils.findViewsOfType(view, SurfaceView.class);
            for (SurfaceView surfaceView : surfaceViews) {
                if (filter.shouldBeHidden(surfaceView)) {
                    continue;
                }

                // A SurfaceView marked as not drawing is switched to draw for the capture, and a
                // DrawDisabler is recorded to undo that.
                if (surfaceView.willNotDraw()) {
                    surfaceView.setWillNotDraw(false);

                    DrawDisabler restorer = new DrawDisabler(surfaceView);
                    list.restorers.add(restorer);

                }

                SurfaceReplacementView svpmReplacement;
                ViewSwapRestorer swapRestorer;
                // The cast assumes the surface's parent is a ViewGroup.
                ViewGroup parentSVpm = (ViewGroup) surfaceView.getParent();
                // A GLSurfaceView gets a SurfaceReplacementView built from it. The replacement is
                // laid out by hand to the same bounds, since no layout pass runs before the draw.
                // It is inserted at index + 1 so it follows the original in drawing order, and a
                // ViewSwapRestorer is recorded for it.
                if (surfaceView instanceof GLSurfaceView) {
                    int index = DisplayUtils.indexInParent(surfaceView);
                    svpmReplacement = new SurfaceReplacementView(surfaceView.getContext(), (GLSurfaceView) surfaceView);
                    svpmReplacement.layout(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom());
                    svpmReplacement.invalidate();
                    svpmReplacement.setWillNotDraw(false);

                    parentSVpm.addView(svpmReplacement, index + 1);

                    swapRestorer = new ViewSwapRestorer(svpmReplacement);
                    list.restorers.add(swapRestorer);

                }

                // A surface whose exact class name matches the configured native surface class
                // gets an empty replacement with a null source, placed the same way.
                if (surfaceView.getClass().getName().equals(NameUtils.classNames.nativeSurfaceClassName)) {
                    parentSVpm = (ViewGroup) surfaceView.getParent();
                    int index = DisplayUtils.indexInParent(surfaceView);
                    svpmReplacement = new SurfaceReplacementView(surfaceView.getContext());
                    svpmReplacement.setSource(null);
                    svpmReplacement.layout(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom());
                    parentSVpm.addView(svpmReplacement, index + 1);
                    svpmReplacement.invalidate();

                    swapRestorer = new ViewSwapRestorer(svpmReplacement);
                    list.restorers.add(swapRestorer);
                }
            }
        }

        {
            List<TextureView> textureViews = DisplayUtils.findViewsOfType(view, TextureView.class);
            for (TextureView textureView : textureViews) {
                if (filter.shouldBeHidden(textureView)) {
                    continue;
                }

                // Each TextureView gets a TextureViewReplacement sourced from it, given the same
                // bounds and inserted just after it.
                ViewGroup parentTwv = (ViewGroup) textureView.getParent();
                int index = DisplayUtils.indexInParent(textureView);
                TextureViewReplacement twvReplacement = new TextureViewReplacement(textureView.getContext());
                twvReplacement.setSource(textureView);
                twvReplacement.layout(textureView.getLeft(), textureView.getTop(), textureView.getRight(), textureView.getBottom());
                parentTwv.addView(twvReplacement, index + 1);
                twvReplacement.invalidate();

                ViewSwapRestorer swapRestorer = new ViewSwapRestorer(twvReplacement);
                list.restorers.add(swapRestorer);
            }
        }

        {
            List<WebView> webViews = DisplayUtils.findViewsOfType(view, WebView.class);
            for (WebView webView : webViews) {
                if (filter.shouldBeHidden(webView)) {
                    continue;
                }

                ViewGroup parentWV = (ViewGroup) webView.getParent();
                int index = DisplayUtils.indexInParent(webView);
                WebViewDrawWrapper wvReplacement = new WebViewDrawWrapper(webView.getContext());
                wvReplacement.setWebView(webView);
                // Copying the scroll offsets lets the wrapper draw the same scrolled region the
                // WebView shows.
                wvReplacement.setScrollX(webView.getScrollX());
                wvReplacement.setScrollY(webView.getScrollY());
                wvReplacement.layout(webView.getLeft(), webView.getTop(), webView.getRight(), webView.getBottom());
                parentWV.addView(wvReplacement, index + 1);
                wvReplacement.invalidate();

                ViewSwapRestorer swapRestorer = new ViewSwapRestorer(wvReplacement);
                list.restorers.add(swapRestorer);
            }
        }

        // Only the exact AppBarLayout class name matches, not its subclasses. The layer type is
        // set to hardware and straight back to its saved value, so no restorer is needed.
        if (settings.isRedrawAppBar()) {
            List<LinearLayout> linearLayouts = DisplayUtils.findViewsOfType(view, LinearLayout.class);
            for (LinearLayout layout : linearLayouts) {
                if (layout.getClass().getName().compareTo("android.support.design.widget.AppBarLayout") == 0) {
                    int layerType = layout.getLayerType();
                    layout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    layout.setLayerType(layerType, null);
                }
            }
        }

        // Visible password fields are drawn with transparent text
        if (!settings.isMaskSensitiveViews()) {
            // Runs only when masking is off, so password text is blanked either way: here on any
            // visible TextView with a password input type, below on every visible EditText.
            List<TextView> textViews = DisplayUtils.findViewsOfType(view, TextView.class);
            for (TextView textView : textViews) {
                if (HiddenViewRegistry.isPasswordInputType(textView.getInputType())) {
                    if (textView.getVisibility() == View.VISIBLE) {
                        TextColorRestorer textColorRestorer = new TextColorRestorer(textView);
                        textView.setTextColor(TRANSPARENT);
                        list.restorers.add(textColorRestorer);
                    }
                }
            }
        }

        if (settings.isMaskSensitiveViews()) {
            List<EditText> editTexts = DisplayUtils.findViewsOfType(view, EditText.class);
            for (EditText editText : editTexts) {
                if (editText.getVisibility() == View.VISIBLE) {
                    TextColorRestorer textColorRestorer = new TextColorRestorer(editText);
                    editText.setTextColor(TRANSPARENT);
                    list.restorers.add(textColorRestorer);
                }
            }
        }

        // Invalidation only marks these views for redraw, so no restorer is recorded.
        if (settings.isInvalidatingNativeViews()) {
            List<View> childViews = DisplayUtils.findViewsOfType(view, View.class);
            for (View v : childViews) {
                if (v.getClass().getName().startsWith("org.nativescript.widgets.")) {
                    v.invalidate();
                }
            }
        }

        // Views matching a hidden id keep their place in layout but draw at alpha 0, with an
        // AlphaRestorer recorded to undo it; a root the registry hides is skipped entirely in
        // drawView instead.
        for (int id : filter.getHiddenIds()) {
            List<View> views = DisplayUtils.findViewsById(view, id);
            for (View hiddenView : views) {
                AlphaRestorer alphaRestorer = new AlphaRestorer(hiddenView);
                hiddenView.setAlpha(0.0f);
                list.restorers.add(alphaRestorer);
            }
        }

        return list;
    }

    /**
     * Holds restorers in the order the changes were made.
     */
    private static class ViewRestoreList {
        public List<StateRestorer> restorers = new ArrayList<>();
    }
}
