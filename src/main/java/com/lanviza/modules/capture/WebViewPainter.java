/*
 * Coordinates captures of screens that hold WebViews, in three phases that share one pending
 * counter. startCapture injects a mutation observer into each WebView, the last observer answer
 * starts VisualStateCapture, and the last visual-state completion renders the tree with the draw
 * callback built here. That callback runs one script per selector in each WebView to gather
 * element boxes and mutation counts. The last answer hands them to the result callback. The result
 * callback draws black masks and ends the frame only if no mutation was counted and every tracked
 * WebView stays valid through a second check 64 ms later; otherwise beginFrame is called.
 */
package com.lanviza.modules.capture;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

import com.lanviza.AppConstants;
import com.lanviza.events.LogEvent;
import com.lanviza.utils.views.DisplayUtils;
import com.lanviza.modules.capture.restore.DrawCallback;

/*
 * Hides elements matching the given CSS selectors inside WebViews and skips screenshots
 * when DOM mutations or WebView state changes are detected during capture.
 */
public class WebViewPainter {
    private static final String TAG = "WebViewPainter";
    /**
     * This is the wait between drawing the masks and checking the WebViews again. The frame is
     * ended only if they are still valid after it.
     */
    private static final long THRESHOLD_DELAY_MS = 64;

    /**
     * Built once, in the constructor. After one draw has run with a real canvas, every later draw
     * on this painter returns at once.
     */
    private final DrawCallback callback;
    private final ViewCanvasRenderer renderer;
    /**
     * Raised before each async request (injected script or visual-state callback) and lowered by
     * each answer; whichever answer brings it to zero starts the next step. It is package-private
     * so VisualStateCapture and VisualStateListener can share it.
     */
    final AtomicInteger pendingCount = new AtomicInteger(0);
    /**
     * Package-private for VisualStateCapture. Every success path calls endFrame and every skip
     * path calls beginFrame.
     */
    final CanvasSource reporter;
    private final List<View> webViewContainers;
    /**
     * Holds one snapshot per WebView, taken the first time the view is seen after startCapture
     * clears the map. Later snapshots are compared against it and may mark it invalid, which lasts
     * until the next clear.
     */
    private final Map<WebView, WebViewState> webViewStates = new HashMap<>();
    /**
     * Assigned only just before the mask draw in the result callback.
     */
    private Canvas canvas = null;

    public WebViewPainter(Set<String> selectors, List<View> webViewContainers, ViewCanvasRenderer renderer, CanvasSource canvasSource) {
        // The draw callback and the result callback both keep this same selectors set; the shown
        // code makes no copy.
        this.callback = createCallback(selectors);
        this.renderer = renderer;
        this.reporter = canvasSource;
        this.webViewContainers = webViewContainers;
    }

    final DrawCallback getCallback() {
        return callback;
    }

    private DrawCallback createCallback(Set<String> selectors) {
        // Built first, because the last script answer of the draw callback calls it.
        final ScreenshotCallback screenshotCallback = createResultCallback(selectors);

        return new DrawCallback() {
            private boolean drawn = false;
            /**
             * The rectangles of every answer, all painted by the draw that the last answer passes
             * on.
             */
            private final List<RectF> masks = new ArrayList<>();
            /**
             * An answer that saw mutations. It is passed on instead of the last answer, so a
             * change in any WebView skips the frame.
             */
            private JSONArray changed = null;

            // The selector, its quotes escaped, is pasted into a single-quoted JS string literal.
            // The WebView's last script also removes the observer installed by startCapture; the
            // ones before it leave the observer, so each of them reads its count. The first
            // element of the result is the mutation count, for example [[0], [[l,t,r,b], ...]].
            private String buildScript(String selector, boolean removeObserver) {
                // The counter adds up from the moment the observer was installed. Any DOM change
                // since then, not only one during this script, makes the count non-zero.
                return "(function() {" +
                        "    var elements = document.querySelectorAll('" + selector + "');"
                        + "    var output = [];"
                        + "    for (var i=0; i<elements.length; i++) {"
                        + "        var box = elements[i].getBoundingClientRect();"
                        + "        var size = [box.left, box.top, box.right, box.bottom];"
                        + "        output.push(size);"
                        + "    }"
                        + "    const body = document.getElementsByTagName('body')[0];"
                        + "    const count = body._lanviza_mutation_counter;"
                        + (removeObserver
                        ? "    const observer = body._lanviza_mutation_observer;"
                        + "    observer.disconnect();"
                        + "    delete body._lanviza_mutation_observer;"
                        + "    delete body._lanviza_mutation_counter;"
                        : "")
                        + "    return [[count], output];"
                        + "})();";
            }

            // Receives the canvas and the parent callback. Each queued task first draws the parent
            // onto that canvas, then asks its WebView for element boxes.
            @Override
            public void draw(final Canvas drawCanvas, final DrawCallback parent) {
                if (drawn) {
                    return;
                }

                // A null canvas only calls beginFrame and leaves 'drawn' false, so a later call
                // with a real canvas still does the work.
                if (drawCanvas == null) {
                    reporter.beginFrame();
                    return;
                } else {
                    drawn = true;
                }

                // draw a rectangle for every webview using javascript
                final List<Runnable> tasks = new ArrayList<>();
                // Counts WebViews only to catch the case with none, which is handled after the
                // loop.
                int webviews = 0;
                for (View parentView : webViewContainers) {
                    List<WebView> list = DisplayUtils.findViewsOfType(parentView, WebView.class);
                    for (final WebView webView : list) {
                        // Stores a snapshot if this WebView is new. Otherwise it compares every
                        // metric, so a change since the visual-state phase invalidates the stored
                        // snapshot.
                        refreshWebViewState(webView);
                        webviews += 1;
                        final View container = parentView;
                        // With no selectors, no script runs; the shared count is lowered once per
                        // WebView here instead of by script answers.
                        if (selectors.size() > 0) {
                            // use callbacks which will onReceiveValue asynchronously
                            int scriptsLeft = selectors.size();
                            for (final String selector : selectors) {
                                // Example with selectors {a, b} in that iteration order: a gets
                                // scriptsLeft 1 and keeps the observer, and b gets 0 and removes
                                // it. The set's iteration order decides which selector is last.
                                final String script = buildScript(selector, --scriptsLeft == 0);

                                // pause webView timers
                                webView.pauseTimers();

                                // pauseTimers was just called; per the platform API it pauses
                                // timers for every WebView in the process, not only this one.
                                final ValueCallback rectCallback = new ValueCallback<String>() {
                                    // Converts the script's box, side by side, from CSS pixels to
                                    // view pixels.
                                    private RectF toRect(double left, double top, double right, double bottom) {
                                        float l = toPixels(left);
                                        float t = toPixels(top);
                                        float r = toPixels(right);
                                        float b = toPixels(bottom);
                                        return new RectF(l, t, r, b);
                                    }

                                    private float toPixels(double x) {
                                        DisplayMetrics displayMetrics = container.getContext().getResources().getDisplayMetrics();
                                        // When density equals densityDpi/160, the result is x
                                        // times the WebView scale. For x = 100, densityDpi 480,
                                        // density 3.0 and scale 1.0: 100 × 3 × 1 / 3 = 100.
                                        float value = ((float)x) * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT) * webView.getScale();
                                        return value / displayMetrics.density;
                                    }

                                    private RectF offsetToScreen(RectF rectF, View webView, View root) {
                                        // convert to coordinates relative to the root view
                                        int[] webViewXY = new int[2];
                                        int[] rootXY = new int[2];
                                        webView.getLocationOnScreen(webViewXY);
                                        root.getLocationOnScreen(rootXY);
                                        DisplayMetrics metrics = container.getContext().getResources().getDisplayMetrics();
                                        int totalHeight = metrics.heightPixels;
                                        int myHeight = container.getRootView().getMeasuredHeight();
                                        // This is the screen height not covered by the root view,
                                        // added to the top. A 2400 px display with a 2300 px
                                        // measured root gives offsetY 100; a root taller than the
                                        // display gives 0.
                                        int offsetY = Math.max(0, totalHeight - myHeight);

                                        // in the webview we already scrolled the state, so we remove it here
                                        int scrollX = webView.getScrollX();
                                        int scrollY = webView.getScrollY();

                                        // The WebView's position relative to the container, minus
                                        // its scroll, so boxes that already include scrolling land
                                        // in container coordinates. Top example: WebView at y 300,
                                        // container at y 0, scrollY 50 and offsetY 100 give 350.
                                        int offsetLeft = webViewXY[0] - rootXY[0] - scrollX;
                                        int offsetCumulativeTop = webViewXY[1] - rootXY[1] - scrollY + offsetY;

                                        float offsetXf = (float) offsetLeft;
                                        float offsetYf = (float) offsetCumulativeTop;

                                        // add a margin of one density unit around the borders
                                        float density = metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
                                        // The margin is density rounded up to whole pixels. For
                                        // example, densityDpi 420 gives 2.625, so px is 3 and each
                                        // side grows by 3.
                                        float px = (int) Math.ceil(density);

                                        return new RectF(rectF.left + offsetXf - px, rectF.top + offsetYf - px, rectF.right + offsetXf + px, rectF.bottom + offsetYf + px);
                                    }

                                    // Intersects the rectangle with the given view's on-screen
                                    // bounds; the caller passes the WebView itself. If they don't
                                    // overlap, the result has left past right or top past bottom
                                    // and is kept as is.
                                    private RectF clipToView(RectF child, View parent) {
                                        int[] parentXY = new int[2];
                                        parent.getLocationOnScreen(parentXY);
                                        RectF parentRect = new RectF(parentXY[0], parentXY[1], parentXY[0] + parent.getWidth(), parentXY[1] + parent.getHeight());
                                        RectF clipped = new RectF(Math.max(child.left, parentRect.left), Math.max(child.top, parentRect.top), Math.min(child.right, parentRect.right), Math.min(child.bottom, parentRect.bottom));
                                        return clipped;
                                    }

                                    @Override
                                    public void onReceiveValue(final String rawJson) {
                                        // The text the WebView gives back when the script yields
                                        // no value.
                                        final String invalidJson = "null";

                                        // rawJson is null when the api version is <23, DO NOT attempt to retrieve screenshots of WebViews in such situations
                                        if (rawJson == null) {
                                            // A null answer skips the frame without parsing
                                            // anything or adding masks.
                                            Log.w(AppConstants.TAG, "Skipping WebView screenshot due to api level incompatibility");
                                            reporter.beginFrame();
                                            return;
                                        }

                                        if (rawJson.equals(invalidJson)) {
                                            Log.w(AppConstants.TAG, "Skipping WebView screenshot due to null response from WebView");
                                            reporter.beginFrame();
                                            return;
                                        }

                                        // we are in UI thread now
                                        updateWebViewState(webView, true);

                                        // Stays null unless this answer has the two-part shape.
                                        // When the result callback receives null, it skips the
                                        // frame.
                                        DrawCallback rectDraw = null;

                                        try {
                                            // The expected shape is [[count], [[left, top, right,
                                            // bottom], ...]], for example [[0],[[10,20,110,60]]].
                                            final JSONArray json = new JSONArray(rawJson);
                                            // Every rectangle matched by this selector is masked.
                                            if (json.length() == 2) {
                                                final JSONArray rects = json.getJSONArray(1);

                                                // Each box goes through toRect, then offsetToScreen,
                                                // then clipToView before it joins the shared masks
                                                // list.
                                                for (int i = 0; i < rects.length(); i++) {
                                                    JSONArray rect = rects.getJSONArray(i);
                                                    Double rectLeft = rect.getDouble(0);
                                                    Double rectTop = rect.getDouble(1);
                                                    Double rectRight = rect.getDouble(2);
                                                    Double rectBottom = rect.getDouble(3);

                                                    final RectF rectangle = toRect(rectLeft, rectTop, rectRight, rectBottom);
                                                    RectF finalRect = offsetToScreen(rectangle, webView, container);
                                                    finalRect = clipToView(finalRect, webView);
                                                    masks.add(finalRect);
                                                }
                                                // Reads the whole masks list at draw time, so the
                                                // callback passed on paints the rectangles of every
                                                // answer received so far, not only this one.
                                                rectDraw = new DrawCallback() {
                                                    @Override
                                                    public void draw(Canvas canvas, DrawCallback parent) {
                                                        Paint paint = new Paint();
                                                        paint.setColor(Color.BLACK);
                                                        for (RectF screenRect : masks) {
                                                            canvas.drawRect(screenRect, paint);
                                                        }
                                                    }
                                                };
                                            }
                                            // This is a string test on the count array. [0]
                                            // passes, while [3], [null] (no counter on the page)
                                            // or a missing array mark this answer as changed.
                                            if (!"[0]".equals(String.valueOf(json.optJSONArray(0)))) {
                                                // Once set, a later clean answer never clears it.
                                                changed = json;
                                            }

                                            // Only the callback that brings the count to zero
                                            // passes on the result, with the masks of every
                                            // answer.
                                            if (pendingCount.decrementAndGet() == 0) {
                                                // If some answer saw mutations, its JSON goes out
                                                // with the last answer's rectDraw; otherwise the
                                                // last answer's own JSON is passed.
                                                screenshotCallback.onResult(rectDraw, changed != null ? changed : json);
                                            }

                                            webView.resumeTimers();
                                        } catch (JSONException e) {
                                            Log.e(AppConstants.TAG, "Error during receiving selector rect: ", e);
                                        }
                                    }
                                };

                                // Tasks run only after the loop over all WebViews, so the
                                // no-WebView check below sees the full count before any script
                                // starts.
                                tasks.add(new Runnable() {
                                    @Override
                                    public void run() {
                                        parent.draw(drawCanvas, null);
                                        // evaluateScript raises the shared count before sending
                                        // the request, so this answer is counted before the
                                        // WebView can reply.
                                        evaluateScript(webView, script, rectCallback);
                                    }
                                });
                            }
                        } else {
                            if (pendingCount.decrementAndGet() == 0) {
                                // we can draw without scripts
                                renderer.renderTree(null);
                                reporter.endFrame();
                                reporter.log(LogEvent.LogLevel.I, "Took a screenshot with 0 hidden WebView elements");
                            }
                        }
                    }
                }

                // When no container holds a WebView, the tree renders with no draw callback and
                // the frame ends at once.
                if (webviews == 0) {
                    renderer.renderTree(null);
                    reporter.endFrame();
                    reporter.log(LogEvent.LogLevel.I, "Took a screenshot with 0 WebViews");
                }

                for (Runnable task : tasks) {
                    task.run();
                }
            }
        };
    }

    /**
     * Must run before the draw. It empties the tracked states, zeroes the shared count, and then
     * adds one pending answer per injected observer; the last observer answer starts
     * VisualStateCapture.
     */
    public void startCapture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            reporter.log(LogEvent.LogLevel.I, "Installing WebView mutation observers...");
            int webviews = 0;
            webViewStates.clear();
            pendingCount.set(0);
            for (View v : webViewContainers) {
                List<WebView> list = DisplayUtils.findViewsOfType(v, WebView.class);
                for (WebView webView : list) {
                    webviews += 1;
                    // Each WebView gets its own VisualStateCapture. Only the one whose answer
                    // brings the count to zero runs captureVisualStates.
                    installMutationObserver(webView, renderer);
                }
            }

            if (webviews == 0) {
                renderer.renderTree(null);
                reporter.endFrame();
                reporter.log(LogEvent.LogLevel.I, "Took a screenshot with 0 WebViews");
            }
        } else {
            // Below API 23 the WebViews are only counted. Nothing is injected, and neither the map
            // nor the count is reset.
            int webviews = 0;
            for (View v : webViewContainers) {
                List<WebView> list = DisplayUtils.findViewsOfType(v, WebView.class);
                for (WebView webView : list) {
                    webviews = webviews + 1;
                }
            }

            if (webviews > 0) {
                // mutations cannot be observed on this api level, so frames containing WebViews are skipped
                reporter.beginFrame();
            } else {
                renderer.renderTree(null);
                reporter.endFrame();
                reporter.log(LogEvent.LogLevel.I, "Took a screenshot with 0 WebViews");
            }
        }
    }

    /**
     * Every script in this class goes through here, so every script answer has a matching raise of
     * the shared count.
     */
    private void evaluateScript(WebView webView, String script, ValueCallback<String> callback) {
        pendingCount.incrementAndGet();
        webView.evaluateJavascript(script, callback);
    }

    private void installMutationObserver(WebView webView, final ViewCanvasRenderer renderer) {
        final CaptureStarter starter = createVisualStateCapture(webViewContainers, renderer);
        // The callback ignores the script's answer and only lowers the count.
        evaluateScript(webView, "(function() {" +
                        "    const body = document.getElementsByTagName('body')[0];"
                        + "    const config = { attributes: true, childList: true, subtree: true };"
                        + "    const callback = function(mutations) {"
                        + "        body._lanviza_mutation_counter++;"
                        + "    };"
                        + "    const observer = new MutationObserver(callback);"
                        + "    observer.observe(body, config);"
                        + "    body._lanviza_mutation_counter = 0;"
                        + "    body._lanviza_mutation_observer = observer;"
                        + "})();",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if (pendingCount.decrementAndGet() == 0) {
                            // we can draw from VisualState callbacks
                            starter.captureVisualStates();
                        }
                    }
                });
    }

    /**
     * Full comparison through WebViewState.equals: scale, scroll, drawable state, drawing cache,
     * drawing time, drawing id and content height.
     */
    void refreshWebViewState(WebView webView) {
        updateWebViewState(webView, false);
    }

    /**
     * The first call for a WebView only stores a snapshot and returns. Later calls build a fresh
     * snapshot, compare it, and on any difference mark the stored one invalid. The fresh snapshot
     * is thrown away, but building it still forces a hardware layer on the WebView.
     */
    private void updateWebViewState(WebView webView, boolean compareView) {
        if (!webViewStates.containsKey(webView)) {
            webViewStates.put(webView, new WebViewState(webView));
            return;
        }

        WebViewState existing = webViewStates.get(webView);
        WebViewState updated = new WebViewState(webView);
        if (!compareView) {
            // compare all metrics
            if (!existing.equals(updated)) {
                existing.invalidate();
            }
        } else {
            // compare viewport only
            if (!existing.isSameViewport(updated)) {
                existing.invalidate();
            }
        }
    }

    /**
     * Decides, from the last script answer, whether to end the frame or skip it.
     */
    private ScreenshotCallback createResultCallback(final Set<String> selectors) {
        return new ScreenshotCallback() {
            @Override
            public void onResult(final DrawCallback canvasDrawFunction, final JSONArray json) {
                if (selectors.size() > 0) {
                    // visit each WebView once
                    Set<WebView> checked = new HashSet<>();
                    for (View container : webViewContainers) {
                        List<WebView> webViews = DisplayUtils.findViewsOfType(container, WebView.class);
                        for (final WebView webView : webViews) {
                            if (checked.contains(webView)) {
                                continue;
                            } else {
                                checked.add(webView);
                            }

                            // we are in UI thread now
                            updateWebViewState(webView, true);

                            // The null check and the mutation check return on the first WebView,
                            // so their outcome holds for all of them.
                            if (json == null) {
                                Log.w(AppConstants.TAG, "Skipping WebView screenshot due to api level incompatibility");
                                reporter.beginFrame();
                                return;
                            }

                            // Skips the frame unless the mutation count is exactly zero.
                            if (json.optJSONArray(0) == null || !json.optJSONArray(0).toString().equals("[0]")) {
                                Log.v(AppConstants.TAG, "Mutation observed during screenshots of WebView, skipping sending screenshots! " + json.optJSONArray(0));
                                reporter.beginFrame();
                                return;
                            }

                            // While answers are still pending, this WebView is passed over and the
                            // next one is tried. With none pending, the decision below is made
                            // once and the method returns.
                            if (pendingCount.get() == 0) {
                                // every tracked WebView must still be in a valid state
                                boolean everySingleChildValid = true;
                                // Every tracked snapshot is compared even after one fails, because
                                // the flag only ever goes false and the loop never breaks.
                                for (WebView trackedWebView : webViewStates.keySet()) {
                                    updateWebViewState(trackedWebView, true);
                                    if (everySingleChildValid && webViewStates.get(trackedWebView).isValid()) {
                                        everySingleChildValid = true;
                                    } else {
                                        everySingleChildValid = false;
                                    }
                                }

                                if (canvasDrawFunction != null && everySingleChildValid) {
                                    // The masks are drawn before the delayed check. If that check
                                    // fails, beginFrame is called after they are already drawn.
                                    canvas = reporter.getCanvas();
                                    canvasDrawFunction.draw(canvas, null);

                                    // wait threshold amount of time again to validate
                                    container.postDelayed(new Runnable() {
                                        // Posted through the current container's postDelayed, so
                                        // this runs about THRESHOLD_DELAY_MS later on that view's
                                        // message queue.
                                        @Override
                                        public void run() {
                                            boolean everySingleChildValid = true;
                                            for (WebView trackedWebView : webViewStates.keySet()) {
                                                updateWebViewState(trackedWebView, true);
                                                if (everySingleChildValid && webViewStates.get(trackedWebView).isValid()) {
                                                    everySingleChildValid = true;
                                                } else {
                                                    everySingleChildValid = false;
                                                }

                                                // Every tracked WebView gets its stored layer type
                                                // back here, whether the check passes or not.
                                                webViewStates.get(trackedWebView).restoreLayer();
                                            }

                                            if (everySingleChildValid) {
                                                reporter.endFrame();
                                                reporter.log(LogEvent.LogLevel.I, "Took a screenshot with " + selectors.size() + " hidden web elements");
                                            } else {
                                                Log.v(AppConstants.TAG, "Mutation detected during screenshots of WebView after threshold delay!");
                                                reporter.beginFrame();
                                            }
                                        }
                                    }, THRESHOLD_DELAY_MS);
                                } else {
                                    // Reached when there is no mask callback, or when any tracked
                                    // snapshot is invalid from this or an earlier comparison.
                                    Log.v(AppConstants.TAG, "Mutation detected during screenshots of WebView due to user gesture or DOM animations, skipping sending screenshots!");
                                    reporter.beginFrame();
                                }
                                // the checks above cover every WebView, so the frame ends once
                                return;
                            }
                        }
                    }
                } else {
                    // Without selectors only the count decides: at zero the tree renders and the
                    // frame ends.
                    if (pendingCount.get() == 0) {
                        // we can draw without scripts
                        renderer.renderTree(null);
                        reporter.endFrame();
                        reporter.log(LogEvent.LogLevel.I, "Took a screenshot with 0 hidden WebView elements");
                    }
                }
            }
        };
    }

    /**
     * Receives the mask draw (or null) and the JSON of one script answer.
     */
    private interface ScreenshotCallback {
        void onResult(DrawCallback canvasDrawFunction, JSONArray json);
    }

    /**
     * Package-private so that VisualStateCapture can implement it.
     */
    interface CaptureStarter {
        void captureVisualStates();
    }

    /**
     * Each call builds a new VisualStateCapture over the same containers and renderer.
     */
    private CaptureStarter createVisualStateCapture(final List<View> webViewList, final ViewCanvasRenderer renderer) {
        // captures once every WebView reports a completed visual state
        return new VisualStateCapture(this, webViewList, renderer);
    }
}
