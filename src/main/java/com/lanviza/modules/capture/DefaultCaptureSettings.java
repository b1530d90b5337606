/*
 * Holds each option of CaptureSettings in its own field: every setter writes a value and the
 * matching getter returns it unchanged. Nothing is checked or derived. The booleans start false
 * and the similarity threshold starts at 0.80 until a caller sets them.
 */
package com.lanviza.modules.capture;

public final class DefaultCaptureSettings implements CaptureSettings {
    /**
     * All nine boolean options default to false, so each feature stays off until its setter is
     * called with true.
     */
    private boolean redrawAppBar;
    private boolean relayoutConstraintLayouts;
    private boolean maskSensitiveViews;
    private boolean fixRecyclerViews;
    private boolean includeSoftwareLayers;
    private boolean invalidatingNativeViews;
    private boolean skipInvisibleStates;
    private boolean usingPixelCopy;
    private boolean recordingViewTree;
    /**
     * This is the only option whose starting value is not the Java default. The setter keeps any
     * float as given, including values outside 0 to 1.
     */
    private float similarityThreshold = 0.80f;

    @Override
    public void setRedrawAppBar(boolean redrawAppBar) {
        this.redrawAppBar = redrawAppBar;
    }

    @Override
    public void setRelayoutConstraintLayouts(boolean relayoutConstraintLayouts) {
        this.relayoutConstraintLayouts = relayoutConstraintLayouts;
    }

    @Override
    public void setMaskSensitiveViews(boolean maskSensitiveViews) {
        this.maskSensitiveViews = maskSensitiveViews;
    }

    @Override
    public boolean isRedrawAppBar() {
        return redrawAppBar;
    }

    @Override
    public boolean isMaskSensitiveViews() {
        return maskSensitiveViews;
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
    public void setInvalidatingNativeViews(boolean invalidatingNativeViews) {
        this.invalidatingNativeViews = invalidatingNativeViews;
    }

    @Override
    public boolean isInvalidatingNativeViews() {
        return invalidatingNativeViews;
    }

    /**
     * No clamping: after setSimilarityThreshold(1.5f), getSimilarityThreshold returns 1.5.
     */
    @Override
    public void setSimilarityThreshold(float similarityThreshold) {
        this.similarityThreshold = similarityThreshold;
    }

    @Override
    public float getSimilarityThreshold() {
        return similarityThreshold;
    }

    @Override
    public boolean isUsingPixelCopy() {
        return usingPixelCopy;
    }

    @Override
    public void setFixRecyclerViews(boolean fixRecyclerViews) {
        this.fixRecyclerViews = fixRecyclerViews;
    }

    @Override
    public void setSkipInvisibleStates(boolean skipInvisibleStates) {
        this.skipInvisibleStates = skipInvisibleStates;
    }

    @Override
    public boolean isSkipInvisibleStates() {
        return skipInvisibleStates;
    }

    @Override
    public void setRecordingViewTree(boolean recordingViewTree) {
        this.recordingViewTree = recordingViewTree;
    }

    /**
     * ConstraintLayoutRelayout.visit reads this. While it is false, that visitor looks up no views
     * and asks none for a layout.
     */
    @Override
    public boolean isRelayoutConstraintLayouts() {
        return relayoutConstraintLayouts;
    }

    @Override
    public void setUsingPixelCopy(boolean usingPixelCopy) {
        this.usingPixelCopy = usingPixelCopy;
    }

    @Override
    public boolean isFixRecyclerViews() {
        return fixRecyclerViews;
    }

    @Override
    public boolean isRecordingViewTree() {
        return recordingViewTree;
    }
}
