/*
 * Declares a setter and a getter for each capture option: nine boolean flags and one float
 * similarity threshold. DefaultCaptureSettings keeps each value in a plain field, and
 * ConstraintLayoutRelayout reads the relayout flag before it touches any view.
 */
package com.lanviza.modules.capture;

public interface CaptureSettings {

    void setRedrawAppBar(boolean redrawAppBar);

    void setRelayoutConstraintLayouts(boolean relayoutConstraintLayouts);

    void setMaskSensitiveViews(boolean maskSensitiveViews);

    boolean isRedrawAppBar();

    boolean isMaskSensitiveViews();

    void setIncludeSoftwareLayers(boolean includeSoftwareLayers);

    boolean isIncludeSoftwareLayers();

    void setInvalidatingNativeViews(boolean invalidatingNativeViews);

    boolean isInvalidatingNativeViews();

    /**
     * DefaultCaptureSettings starts this at 0.80 and stores whatever float is passed, with no
     * range applied.
     */
    void setSimilarityThreshold(float similarityThreshold);

    float getSimilarityThreshold();

    boolean isUsingPixelCopy();

    void setFixRecyclerViews(boolean fixRecyclerViews);

    void setSkipInvisibleStates(boolean skipInvisibleStates);

    boolean isSkipInvisibleStates();

    void setRecordingViewTree(boolean recordingViewTree);

    boolean isRelayoutConstraintLayouts();

    void setUsingPixelCopy(boolean usingPixelCopy);

    boolean isFixRecyclerViews();

    boolean isRecordingViewTree();
}
