/*
 * Chooses how screens are captured and runs captures of the current root views. The constructor
 * builds one ViewCaptureEngine, configures it from Options according to the CaptureMode, and picks
 * the active strategy: a UnityCapture wrapper when the Unity player class loads on an older API
 * level, otherwise the engine itself. captureViews hands the root views to whichever strategy is
 * active, optionally on the main thread. setPendingAction swaps in an ExternalCaptureProvider so
 * that later feedBitmap calls can deliver a bitmap produced elsewhere through the same engine and
 * callback.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.lanviza.AppConstants;
import com.lanviza.Consumer;
import com.lanviza.config.Options;
import com.lanviza.session.ActivityProvider;
import com.lanviza.events.PipelineStatsEvent;
import com.lanviza.utils.NameUtils;
import com.lanviza.util.platform.ScreenUtils;
import com.lanviza.utils.views.CaptureFeatures;
import com.lanviza.utils.threads.ThreadUtils;

public class CaptureManager {

    /**
     * Does nothing for either call; it is the value strategy holds before the constructor assigns
     * the real one.
     */
    private static CaptureStrategy noOpStrategy = new CaptureStrategy() {
        @Override
        public void requestRects(Consumer<Consumer<Rect[]>> consumer) {
        }

        @Override
        public void drawViews(View[] views, PipelineStatsEvent stats) {
        }
    };

    private CaptureStrategy strategy = noOpStrategy;
    /**
     * The single configured engine; every strategy built in this class is either this instance or
     * is handed it, so the constructor's settings carry over to all of them.
     */
    private final CaptureStrategy engine;
    private final CaptureCallback callback;
    private Class unityPlayerClass;
    private Class flutterPluginClass;

    /**
     * SINGLE_USE applies fewer engine options than MULTIPLE_USE: the app bar setting is left at
     * the engine's default.
     */
    public enum CaptureMode {
        SINGLE_USE,
        MULTIPLE_USE;

        /**
         * Matches the constant name exactly and case-sensitively; an unknown name throws
         * IllegalArgumentException and null throws NullPointerException.
         */
        public static CaptureMode fromName(String name) {
            return CaptureMode.valueOf(CaptureMode.class, name);
        }
    }

    public CaptureManager(CaptureMode captureMode, Options options, ActivityProvider activityProvider, HiddenViewRegistry viewFilter, CaptureCallback callback) {
        // Passes a null HandlerThread through to the engine.
        this(captureMode, options, activityProvider, viewFilter, null, callback);
    }

    /**
     * Records the class for UnityCapture when it is present; a missing class is not an error and
     * just yields false.
     */
    private boolean loadUnityPlayerClass() {
        try {
            this.unityPlayerClass = Class.forName(NameUtils.classNames.unityPlayerClassName);
            Log.d(AppConstants.TAG, "unityPlayerClass was found.");
            return true;
        } catch (ClassNotFoundException cnf) {
            return false;
        }
    }

    public CaptureManager(CaptureMode mode, Options options, ActivityProvider activityProvider, HiddenViewRegistry viewFilter, HandlerThread handlerThread, CaptureCallback callback) {
        // The casts below rely on engine being a ViewCaptureEngine, which this line guarantees.
        engine = new ViewCaptureEngine(viewFilter, handlerThread, callback);

        switch (mode) {
            // MULTIPLE_USE sets all six engine options; pixel copy is on whenever the option asks
            // for it or CaptureFeatures reports it required, so the option cannot disable it where
            // it is required.
            case MULTIPLE_USE:
                ((ViewCaptureEngine) engine).setRedrawAppBar(options.isRedrawAppBar());
                ((ViewCaptureEngine) engine).setMaskSensitiveViews(options.isMaskSensitiveViews());
                ((ViewCaptureEngine) engine).setRecordingViewTree(options.isRecordingViewTree());
                ((ViewCaptureEngine) engine).setUsingPixelCopy(options.isUsingPixelCopy() || CaptureFeatures.isPixelCopyRequired());
                ((ViewCaptureEngine) engine).setInvalidatingNativeViews(options.isInvalidatingNativeViews());
                ((ViewCaptureEngine) engine).setScale(options.getScreenshotScale());
                break;

            case SINGLE_USE:
                ((ViewCaptureEngine) engine).setRecordingViewTree(options.isRecordingViewTree());
                ((ViewCaptureEngine) engine).setMaskSensitiveViews(options.isMaskSensitiveViews());
                ((ViewCaptureEngine) engine).setUsingPixelCopy(options.isUsingPixelCopy() || CaptureFeatures.isPixelCopyRequired());
                ((ViewCaptureEngine) engine).setInvalidatingNativeViews(options.isInvalidatingNativeViews());
                ((ViewCaptureEngine) engine).setScale(options.getScreenshotScale());
                break;

            default:
                break;
        }

        // Unity apps below API 26 are captured through the legacy engine
        if (loadUnityPlayerClass()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                strategy = new UnityCapture(unityPlayerClass, activityProvider, engine, callback);

            } else {
                strategy = engine;
            }

        } else {
            strategy = engine;
        }

        // Assigned last; captureViews calls newStats on it, so it must not be null.
        this.callback = callback;
    }

    public void captureViews(boolean onMainThread) {
        final PipelineStatsEvent stats = callback.newStats();
        View[] views = ScreenUtils.getRootViews();

        // With no root views nothing is drawn, but the stats id is still advanced and the callback
        // gets an all-null result with capture time 0, so a waiting caller is still answered.
        if (views == null || views.length == 0) {
            stats.nextId();
            callback.onCaptureWithDetails(null, null, null, null, 0);

        } else {

            if (onMainThread) {
                if (ThreadUtils.isMainThread()) {
                    strategy.drawViews(views, stats);

                } else {
                    // Posting makes the draw asynchronous: captureViews returns before drawing
                    // starts, and the views array is the one read at call time even if windows
                    // change meanwhile.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            strategy.drawViews(views, stats);
                        }
                    });
                }

            } else {
                strategy.drawViews(views, stats);
            }
        }
    }

    public void setPendingAction(Runnable action) {
        // Replaces whatever strategy the constructor chose, including UnityCapture; no method here
        // switches back.
        strategy = new ExternalCaptureProvider(action, engine, callback);
    }

    public void requestViewRects(Consumer<Consumer<Rect[]>> consumer) {
        strategy.requestRects(consumer);
    }

    public boolean feedBitmap(Bitmap bitmap) {
        // Returns false and drops the bitmap unless setPendingAction has installed an
        // ExternalCaptureProvider.
        if (strategy instanceof ExternalCaptureProvider) {
            ((ExternalCaptureProvider) strategy).onBitmapReady(bitmap);
            return true;

        } else {
            return false;
        }
    }

    private boolean loadFlutterPluginClass() {
        try {
            this.flutterPluginClass = Class.forName(NameUtils.classNames.flutterPluginClassName);
            Log.d(AppConstants.TAG, "lanvizaFlutterPluginClass was found.");
            return true;
        } catch (ClassNotFoundException cnf) {
            return false;
        }
    }
}
