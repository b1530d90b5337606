package com.lanviza.modules.capture;

/**
 * Mutable settings holder; every flag starts false and the similarity threshold starts at 0.80.
 */
public final class DefaultCaptureSettings implements CaptureSettings {
    private boolean hideWebViews;
    private boolean ignoreScrolling;
    private boolean drawWebViews;
    private boolean drawNativeViews;
    private boolean includeSoftwareLayers;
    private boolean hideStatusBar;
    private boolean freezeAnimations;
    private boolean fullSizeCapture;
    private boolean layoutRequests;
    /**
     * Used when no other value is set.
     */
    private float similarityThreshold = 0.80f;

    @Override
    public void setHideWebViews(boolean hideWebViews) {
        this.hideWebViews = hideWebViews;
    }

    @Override
    public void setIgnoreScrolling(boolean ignoreScrolling) {
        this.ignoreScrolling = ignoreScrolling;
    }

    @Override
    public void setDrawWebViews(boolean drawWebViews) {
        this.drawWebViews = drawWebViews;
    }

    @Override
    public boolean isHideWebViews() {
        return hideWebViews;
    }

    @Override
    public boolean isDrawWebViews() {
        return drawWebViews;
    }

    @Override
    public void setIncludeSoftwareLayers(boolean includeSoftwareLayers) {
        this.includeSoftwareLayers = includeSoftwareLayers;
    }

    @Override
    public boolean isIncludeSoftwareLayers() {
        return includeSoftwareLayers;
    }

    @Override
    public void setHideStatusBar(boolean hideStatusBar) {
        this.hideStatusBar = hideStatusBar;
    }

    @Override
    public boolean isHideStatusBar() {
        return hideStatusBar;
    }

    @Override
    public void setSimilarityThreshold(float similarityThreshold) {
        // Not range-checked; any float is stored as given.
        this.similarityThreshold = similarityThreshold;
    }

    @Override
    public float getSimilarityThreshold() {
        return similarityThreshold;
    }

    @Override
    public boolean isFullSizeCapture() {
        // False unless it is changed.
        return fullSizeCapture;
    }

    @Override
    public void setDrawNativeViews(boolean drawNativeViews) {
        this.drawNativeViews = drawNativeViews;
    }

    @Override
    public void setFreezeAnimations(boolean freezeAnimations) {
        this.freezeAnimations = freezeAnimations;
    }

    @Override
    public boolean isFreezeAnimations() {
        return freezeAnimations;
    }

    @Override
    public void setLayoutRequests(boolean layoutRequests) {
        // Stored as given; callers decide how it is used.
        this.layoutRequests = layoutRequests;
    }

    @Override
    public boolean isIgnoreScrolling() {
        return ignoreScrolling;
    }

    @Override
    public void setFullSizeCapture(boolean fullSizeCapture) {
        this.fullSizeCapture = fullSizeCapture;
    }

    @Override
    public boolean isDrawNativeViews() {
        return drawNativeViews;
    }

    @Override
    public boolean isLayoutRequests() {
        return layoutRequests;
    }
}
