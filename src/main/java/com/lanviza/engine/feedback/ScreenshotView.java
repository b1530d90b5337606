/*
 * Stacks the drawing board screen vertically: an optional accent-colored spacer, a DrawingToolbar,
 * and a container that holds the screenshot image with a DrawingView layered above it. Toolbar
 * actions are forwarded to the FeedbackListener, or, for color changes, to the drawing view. When
 * the image first gets a nonzero size, the drawing buffer is allocated to match it. captureBitmap
 * later flattens the screenshot and strokes together. The view starts hidden and is toggled with
 * show and hide.
 */
package com.lanviza.engine.feedback;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanviza.AppConstants;
import com.lanviza.g.j.SessionInfo;
import com.lanviza.util.platform.ScreenUtils;

public class ScreenshotView extends LinearLayout {

    private final ImageView screenshotView;
    private final FrameLayout canvasContainer;
    private final DrawingToolbar toolbar;


    private DrawingView drawingView;
    private static final String DRAWING_BOARD_LABEL = "Drawing board";
    public ScreenshotView(Activity context, final SessionInfo strings, Bitmap screenshot, Theme theme, final FeedbackListener listener) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);

        int statusbarHeight = ScreenUtils.getStatusBarHeight();
        int navbarHeight = ScreenUtils.getNavigationBarHeight(context.getWindow());
        // The spacer takes the larger system bar height, for example max(126, 63) = 126 px. When
        // both heights are zero, no spacer is added.
        int spacerHeight = Math.max(navbarHeight, statusbarHeight);
        if (spacerHeight > 0) {
            View view = new View(context);
            view.setBackgroundColor(theme.getAccentColor());
            view.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, spacerHeight));
            addView(view);
        }

        // The callbacks read drawingView when they run. It is assigned further down this
        // constructor, so a call made before that point would find it null.
        toolbar = new DrawingToolbar(context, strings, theme, new BoardCallback() {
            @Override
            public void onColorChanged(int color) {
                drawingView.setStrokeColor(color);
            }

            @Override
            public void onSave() {
                // Save calls onDrawingBoardClosed and then onDrawingSaved, in that order.
                listener.onDrawingBoardClosed();
                listener.onDrawingSaved();
            }

            @Override
            public void onClear() {
                // Clear is reported as removal of the screenshot; it does not call clearDrawing
                // here.
                listener.onScreenshotRemoved();
            }

            @Override
            public void onDismiss() {
                listener.onDrawingBoardClosed();
            }
        });
        addView(toolbar);

        canvasContainer = new FrameLayout(context);
        canvasContainer.setContentDescription(strings.localize(DRAWING_BOARD_LABEL));

        /*
         * The screenshot is the bottom layer; the drawing view is added above it
         */
        screenshotView = new ImageView(context);
        screenshotView.setImageBitmap(screenshot);
        screenshotView.setAdjustViewBounds(false);
        LinearLayout.LayoutParams screenshotViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        screenshotViewParams.gravity = Gravity.CENTER;

        // Added first, so the screenshot is drawn beneath the drawing view that is added later.
        canvasContainer.addView(screenshotView, screenshotViewParams);

        setBackgroundColor(theme.getPanelColor());

        // The panel starts as GONE and becomes visible only through show.
        hide();

        drawingView = new DrawingView(context);
        // Added without params, so the FrameLayout gives it default params until the layout
        // listener resizes it to the image.
        canvasContainer.addView(drawingView);

        screenshotView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // Limits setup to one run: later layout changes, even with a new size, keep the first
            // buffer.
            boolean first = true;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                final int width = v.getWidth();
                final int height = v.getHeight();
                // Waits for a real size, because Bitmap.createBitmap cannot take a zero width or
                // height. For example, a 1080 by 1920 image gets a 1080 by 1920 ARGB_8888 buffer
                // of about 8.3 MB.
                if (first && width > 0 && height > 0) {
                    first = false;
                    drawingView.allocateBuffer(width, height);
                    // The size change is posted rather than applied inside the layout callback, so
                    // requestLayout runs after the current layout pass.
                    drawingView.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(AppConstants.TAG, "run: set new LayoutParams");
                            drawingView.getLayoutParams().width = width;
                            drawingView.getLayoutParams().height = height;
                            // Matching the drawing view to the image keeps touch points aligned
                            // with buffer pixels, since both start at the container's top-left
                            // corner.
                            drawingView.requestLayout();
                        }
                    });
                }
            }
        });

        LinearLayout.LayoutParams canvasContainerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        canvasContainerParams.gravity = Gravity.CENTER;
        // Fixed 25 px margins around the board.
        canvasContainerParams.setMargins(25, 25, 25, 25);
        addView(canvasContainer, canvasContainerParams);

    }

    public void hide() {
        setVisibility(GONE);
        invalidate();
        requestLayout();
    }

    public void show() {
        setVisibility(VISIBLE);
        invalidate();
        requestLayout();
    }

    public void clearDrawing() {
        drawingView.clearCanvas();
    }

    /**
     * Rebuilds the container's drawing cache so the result reflects the current screenshot and
     * strokes, then creates a Bitmap from it. The container must be shown and laid out with a
     * nonzero size.
     */
    public Bitmap captureBitmap() {
        canvasContainer.destroyDrawingCache();
        canvasContainer.buildDrawingCache();
        Bitmap drawingCache = canvasContainer.getDrawingCache();
        return Bitmap.createBitmap(drawingCache);
    }

    public void setScreenshot(final Bitmap screenshot) {

        // Posted so the image swap runs on this view's UI thread message queue, whatever thread
        // calls it.
        post(new Runnable() {
            @Override
            public void run() {
                if (screenshotView != null) {
                    screenshotView.setImageBitmap(screenshot);
                }
            }
        });
    }
}
