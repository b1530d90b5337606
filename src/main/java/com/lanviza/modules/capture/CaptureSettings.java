package com.lanviza.modules.capture;

/**
 * Switches that control how screenshots are captured and masked.
 */
public interface CaptureSettings {

    void setHideWebViews(boolean hideWebViews);

    void setIgnoreScrolling(boolean ignoreScrolling);

    void setDrawWebViews(boolean drawWebViews);

    boolean isHideWebViews();

    boolean isDrawWebViews();

    void setIncludeSoftwareLayers(boolean includeSoftwareLayers);

    boolean isIncludeSoftwareLayers();

    void setHideStatusBar(boolean hideStatusBar);

    boolean isHideStatusBar();

    void setSimilarityThreshold(float similarityThreshold);

    /**
     * Fraction used to compare frames; the default implementation starts at 0.80.
     */
    float getSimilarityThreshold();

    boolean isFullSizeCapture();

    void setDrawNativeViews(boolean drawNativeViews);

    void setFreezeAnimations(boolean freezeAnimations);

    boolean isFreezeAnimations();

    void setLayoutRequests(boolean layoutRequests);

    /**
     * When set, ConstraintLayout descendants are asked to lay out again.
     */
    boolean isIgnoreScrolling();

    void setFullSizeCapture(boolean fullSizeCapture);

    boolean isDrawNativeViews();

    boolean isLayoutRequests();
}
