package com.lanviza.engine.feedback;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.AppConstants;
import com.lanviza.FeedbackOptions;
import com.lanviza.g.j.SessionInfo;
import com.lanviza.utils.NameUtils;
import com.lanviza.utils.views.DisplayUtils;
import com.lanviza.util.platform.ScreenUtils;
import com.lanviza.util.platform.TextResources;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Full-screen feedback overlay: a vertical layout holding a frame with the form content and the
 * screenshot view stacked on top of it, plus an optional "Powered by" line below.
 */
public class FeedbackView extends LinearLayout {

    private final FeedbackContent content;
    private final FrameLayout container;
    private final ScreenshotView screenshotView;
    /**
     * Held weakly so the view does not keep a finished activity alive; updatePadding returns early
     * when it has been collected.
     */
    private final WeakReference<Activity> activityRef;
    private final TextView poweredByView;

    private Bitmap screenshot;

    public static final int PADDING_DP = 25;

    /**
     * Wraps the caller's listener so a null listener is tolerated and so screenshot removal also
     * clears this view's own screenshot. onScreenshotClicked opens the drawing board and
     * onDrawingBoardClosed closes it.
     */
    private class ListenerForwarder implements FeedbackListener {

        private FeedbackListener listener;

        public ListenerForwarder(FeedbackListener listener) {
            this.listener = listener;
        }

        @Override
        public void onUndoClicked(View view) {
            if (null != listener) {
                listener.onUndoClicked(view);
            }
        }

        @Override
        public void onCloseClicked(View view) {
            if (null != listener) {
                listener.onCloseClicked(view);
            }
        }

        @Override
        public void onSendClicked(View view) {
            if (null != listener) {
                listener.onSendClicked(view);
            }
        }

        @Override
        public void onDrawingSaved() {
            if (null != listener) {
                listener.onDrawingSaved();
            }
        }

        @Override
        public void onReset() {
            if (null != listener) {
                listener.onReset();
            }
        }

        @Override
        public void onScreenshotClicked() {
            screenshotView.show();
            if (null != listener) {
                listener.onScreenshotClicked();
            }
        }

        @Override
        public void onScreenshotRemoved() {
            // The local state is cleared before the outer listener runs, so it already sees
            // hasNoScreenshot() as true.
            FeedbackView.this.setScreenshot(null);
            Log.d(AppConstants.TAG, "Screenshot removed from feedback");

            if (null != listener) {
                listener.onScreenshotRemoved();
            }
        }

        @Override
        public void onDrawingBoardClosed() {
            screenshotView.hide();
            if (null != listener) {
                listener.onDrawingBoardClosed();
            }
        }
    }

    /**
     * The same screenshot bitmap is handed to both child views; later replacements must go through
     * setScreenshot so all three stay in step.
     */
    public FeedbackView(final Activity activity, final SessionInfo strings, final FeedbackOptions options, final String title, final String description, final Map<String, String> tags, final Bitmap screenshot, final int overLayTransparentGap, final boolean isWatermarkHidden, final boolean isTitleEnabled, final boolean isDescriptionEnabled, final Theme theme, final FeedbackListener listener) {
        super(activity);

        this.screenshot = screenshot;
        this.activityRef = new WeakReference<>(activity);

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(theme.getShadowColor());

        // The outer listener will be called on callback from inner
        final FeedbackListener forwarder = new ListenerForwarder(listener);

        // Both children report through the same forwarder, so the caller's listener gets events
        // from either one.
        content = new FeedbackContent(activity, strings, title, description, tags, options, this.screenshot, overLayTransparentGap, isTitleEnabled, isDescriptionEnabled, theme, forwarder);
        screenshotView = new ScreenshotView(activity, strings, this.screenshot, theme, forwarder);
        container = new FrameLayout(activity);
        container.addView(content);
        // Added after the content, so in the FrameLayout the screenshot view draws above the form.
        container.addView(screenshotView);
        // Called before the poweredByView field is assigned, so only the container padding applies
        // here; the watermark padding is set on attach or configuration change.
        updatePadding(activity);
        // Touches are dropped while another window covers the container.
        container.setFilterTouchesWhenObscured(true);
        final LayoutParams containerLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Weight 0.9 lets the container take the spare height, leaving the watermark line at its
        // natural size.
        containerLayoutParams.weight = 0.9f;
        addView(container, containerLayoutParams);

        // Start generating the "Powered By Lanviza" view if needed.
        if (!isWatermarkHidden) {
            poweredByView = new TextView(activity);
            poweredByView.setText(TextResources.getString(activity, NameUtils.Keys.POWERED_BY_KEY, "Powered by LanviZa"));
            poweredByView.setGravity(Gravity.CENTER_HORIZONTAL);
            poweredByView.setPadding(0, 0, 0, (int) DisplayUtils.dpToPx(activity, 5));
            poweredByView.setTextColor(theme.getHintColor());
            final LayoutParams poweredbyViewlayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            poweredbyViewlayoutParams.topMargin = (int) DisplayUtils.dpToPx(activity, 10);
            addView(poweredByView, poweredbyViewlayoutParams);
        } else {
            // No watermark on screen.
            poweredByView = null;
        }
    }

    /**
     * Updates the layout including screenshot view. Should be called
     * when orientation changes.
     */
    public void refreshViews() {
        screenshotView.requestLayout();
        content.refresh();

        invalidate();
        requestLayout();
    }

    /**
     * Update layout in a deferred action: the content is refreshed in a
     * runnable posted to this view, after the requested layout.
     */
    public void refreshLayoutDeferred() {
        requestLayout();

        // Runs after the pending layout pass, so the content refresh sees the new measurements.
        post(new Runnable() {
            @Override
            public void run() {

                content.refresh();
                screenshotView.requestLayout();
            }
        });

    }

    /**
     * Capture a new screenshot from screen.
     */
    public void retakeScreenshot() {
        // The capture replaces the stored bitmap before both children are updated with it.
        screenshot = screenshotView.captureBitmap();
        screenshotView.setScreenshot(screenshot);
        content.setScreenshot(screenshot);
        refreshViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updatePadding(activityRef.get());
    }

    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updatePadding(activityRef.get());
    }

    /**
     * Reset view, clearing the current selection.
     */
    public void resetScreenshot() {
        // Clears the selection first, then reapplies the stored bitmap, so the original image
        // comes back without any marks.
        screenshotView.clearDrawing();
        screenshotView.setScreenshot(screenshot);
        content.setScreenshot(screenshot);
        refreshViews();
    }

    /**
     * Reset the feedback view including image
     */
    public void resetView() {
        content.reset();
        screenshotView.hide();
        invalidate();
        requestLayout();
    }

    /**
     * Replace current screenshot with a different one.
     *
     * @param screenshot The new screenshot to display
     */
    public void setScreenshot(final Bitmap screenshot) {
        this.screenshot = screenshot;
        if (null != screenshotView) {
            screenshotView.setScreenshot(screenshot);
        }

        if (null != this.content) {
            content.setScreenshot(screenshot);
        }
    }

    /**
     * Updates padding around the content to keep it clear of the navigation bar.
     *
     * @param activity
     */
    public void updatePadding(final Activity activity) {
        // Also guards against calls made before the container is built.
        if (null == activity || null == container) {
            return;
        }

        // Navigation bar
        final Rect decorRect = ScreenUtils.getDecorRect(activity.getWindow());
        final int width = ScreenUtils.getNavigationBarWidth(activity);
        // Rotation in degrees
        final int rotation = ScreenUtils.getRotation(activity);

        // At 90 degrees the navigation bar is on the right, so the container is padded on its
        // right edge by the bar width; at 270 the bar is on the left.
        if (rotation == 90) {
            container.setPadding(0, 0, width, 0);

            if (null != poweredByView) {
                poweredByView.setPadding(0, 0, 0, (int) DisplayUtils.dpToPx(activity, 5) + decorRect.bottom);
            }
        } else if (rotation == 270) {
            container.setPadding(width, 0, 0, 0);
            if (null != poweredByView) {
                poweredByView.setPadding(0, 0, 0, (int) DisplayUtils.dpToPx(activity, 5) + decorRect.bottom);
            }
        } else {
            container.setPadding(0, 0, 0, 0);
            if (null != poweredByView) {
                // In portrait the bar sits at the bottom, so its width is added under the
                // watermark. Example: 5 dp = 15 px at density 3, bar 126 and decor bottom 0 give
                // 141 px.
                poweredByView.setPadding(0, 0, 0, (int) DisplayUtils.dpToPx(activity, 5) + width + decorRect.bottom);
            }
        }
    }

    /**
     * Clear the view, removing title, description and fields.
     */
    public void clearContent() {
        content.clear();
    }

    /**
     * Fetch current stored fields in feedback. this means fields which are displayed
     * on current layout.
     *
     * @return Map of stored fields
     */
    public Map<String, String> getFields() {
        return content.getFields();
    }

    /**
     * Get current stored description in feedback. this means description which is displayed
     * on current layout.
     *
     * @return Current description.
     */
    public String getDescription() {
        return content.getDescription();
    }

    /**
     * Get current stored title in feedback. this means title which is displayed
     * on current layout.
     *
     * @return Current title.
     */
    public String getTitle() {
        return content.getTitle();
    }

    /**
     * Get current stored screenshot in feedback. this means the screenshot which is displayed
     * on current layout. if no screenshot is stored, returns null.
     *
     * @return Current screenshot.
     */
    public Bitmap getScreenshot() {
        return screenshot;
    }

    /**
     * Returns whether or not the optional screenshot overlay is visible.
     *
     * @return True if shown; False otherwise.
     */
    public boolean isScreenshotVisible() {
        return screenshotView.getVisibility() == View.VISIBLE;
    }

    /**
     * Check if there's a screenshot available in current feedback view
     *
     * @return true if has no screenshot, false otherwise
     */
    public boolean hasNoScreenshot() {
        // True after onScreenshotRemoved or setScreenshot(null).
        return (null == screenshot);
    }
}
