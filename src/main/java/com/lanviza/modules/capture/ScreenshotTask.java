/*
 * Drives periodic screen capture. Each timer run passes a chain of gates: quitting, a missing
 * collector config, mute, Wi-Fi-only mode, a prior crash, an inactive session, a request already
 * in flight, a pause or post-change delay, and the adaptive interval. It then either resends a
 * failed upload or asks the CaptureManager for a new capture. Results reach the anonymous
 * CaptureCallback, which loads them into the shared ScreenshotDispatcher and posts it onto a
 * dedicated HandlerThread. The dispatcher reports outcomes back through the Listener methods here.
 * Static members serve one-shot captures: a sequence counter shared with every instance, a set of
 * in-flight single-use managers and a global pending action.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.Consumer;
import com.lanviza.config.Options;
import com.lanviza.crash.CrashHandlerInstaller;
import com.lanviza.session.ActivityProvider;
import com.lanviza.core.SessionHost;
import com.lanviza.e.network.CollectorConfig;
import com.lanviza.e.network.ServerSettings;
import com.lanviza.events.LogEvent;
import com.lanviza.events.NetworkFailureEvent;
import com.lanviza.events.PipelineStatsEvent;
import com.lanviza.utils.NameUtils;
import com.lanviza.utils.lifecycle.LogControl;
import com.lanviza.utils.lifecycle.LogSink;
import com.lanviza.utils.views.ScreenshotData;
import com.lanviza.utils.views.ViewBounds;
import com.lanviza.utils.views.ViewNode;
import com.lanviza.utils.crypto.Encryptor;
import com.lanviza.queue.EventQueue;

import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

/**
 * Timer task that periodically requests screenshots and hands them to the {@link ScreenshotDispatcher}.
 * <p>
 * On each run it checks mute state, network, session state, throttling and pending uploads before
 * asking the {@link CaptureManager} for a screenshot.
 * <p>
 * Also keeps a sequence counter shared by all instances, used to tag {@link LogEvent} messages.
 *
 * @see CaptureManager
 * @see ScreenshotDispatcher
 * @see ScreenshotSender
 */
public class ScreenshotTask extends TimerTask
        implements LogControl, LogSink, ScreenshotDispatcher.Listener {

    /**
     * Delay applied by extendDelay. With the clock at 50,000 ms, nextAllowedTime becomes 52,000,
     * and isThrottled reports true until then.
     */
    private static final int TIMEOUT_MS = 2000;
    /**
     * Static, so every task and every one-shot capture draws sequence numbers from one counter.
     * Each constructor call resets it for all of them.
     */
    private static SequenceInfo counter = new SequenceInfo();
    /**
     * Single-use managers started by captureOnce while a global runnable was set. publishBitmap
     * and captureExternal feed bitmaps to each of them, and the request's pending action removes
     * them.
     */
    private static final Set<CaptureManager> activeRequests = new HashSet<>();
    /**
     * Pending action handed to the manager of each later captureOnce call. It is set by
     * setGlobalRunnable or setRunnable.
     */
    private static Runnable globalRunnable;

    private final Options options;
    private final SessionHost sessionHost;
    private final ScreenshotListener screenshotListener;
    private final EventQueue eventQueue;
    private final HandlerThread workerThread;
    private final CaptureManager requester;
    private final ScreenshotDispatcher dispatcher;
    private final Handler handler;
    private final CaptureCallback resultSink;

    /**
     * Volatile since quit may be called on a thread other than the timer thread that reads it in
     * run.
     */
    private volatile boolean quitting = false;
    /**
     * Doubles as a readiness flag: run does nothing while it is null.
     */
    private CollectorConfig restClient;
    private boolean muted = false;
    /**
     * Sender whose upload failed. While it is non-null, the next eligible run resends it instead
     * of capturing.
     */
    private ScreenshotSender pendingUpload;
    /**
     * True from the moment run starts a capture or resend until a Listener callback reports the
     * outcome. It blocks further runs meanwhile.
     */
    private boolean inProgress = false;
    /**
     * Set by extendDelay. isThrottled returns true while the current time is below it.
     */
    private long nextAllowedTime = 0;
    /**
     * Set to true by onResume and to false by onPause. While false, isThrottled returns true.
     */
    private boolean enabled = true;
    /**
     * Supplies the minimum gap between captures. onCaptureResult passes each pixel-read duration
     * to its adjust method.
     */
    private AdaptiveInterval throttle;
    /**
     * Hidden-view count recorded at resume. Pause and config changes compare against it to decide
     * whether to delay capture.
     */
    private int lastVersion = 0;
    /**
     * Time of the last reported outcome. run waits until the current interval has passed since
     * this time.
     */
    private long lastScreenshotTime = 0;
    private Consumer<Consumer<Rect[]>> rectsSource = null;
    private long lastCaptureTime;

    public ScreenshotTask(EventQueue eventQueue, final Options options, final SessionHost sessionHost,
                          ActivityProvider activityProvider, ScreenshotListener screenshotListener) {
        this.options = options;
        this.sessionHost = sessionHost;
        this.screenshotListener = screenshotListener;
        this.eventQueue = eventQueue;

        // Resets the static counter, so sequence numbers restart for every user of it, including
        // one-shot captures.
        counter.reset();

        throttle = new AdaptiveInterval(options.getCaptureInterval());

        final EventQueue queue = eventQueue;
        // Called before the dispatcher exists, so the null check inside setCollectorConfig sets
        // only restClient here. The dispatcher receives the same endpoint right after it is built.
        setCollectorConfig(sessionHost.getSession().getEndpoint());
        dispatcher =
                new ScreenshotDispatcher(sessionHost.getSession(), eventQueue, options, counter, throttle);
        dispatcher.setEncryptor(sessionHost.getEncryptor());
        dispatcher.setCollectorConfig(sessionHost.getSession().getEndpoint());
        // Receives results from the CaptureManager. Each capture method locks the dispatcher while
        // loading it with one result and posting it to the worker handler, so two results arriving
        // together cannot overwrite each other before the post.
        resultSink = new CaptureCallback() {

            // Holds the stats from the latest newStats call. Every result is dispatched with
            // that object.
            private PipelineStatsEvent stats;

            @Override
            public void log(LogEvent.LogLevel level, String message) {
                if (null != queue) {
                    queue.add(new LogEvent(level, message + " seq: " + counter.nextSequence()));
                }
            }

            @Override
            public PipelineStatsEvent newStats() {
                // Replaces the stats object used by every later dispatch and tags it with the next
                // shared sequence number.
                return stats = new PipelineStatsEvent(counter.nextSequence());
            }

            @Override
            public void onCaptureWithDetails(Bitmap bitmap, ViewNode viewTree,
                                             Set<String> layers,
                                             List<ViewBounds> viewInfos,
                                             long captureTime) {

                synchronized (dispatcher) {
                    dispatcher.dispatch(sessionHost.getSessionId(),
                            bitmap,
                            null,
                            viewTree,
                            layers,
                            viewInfos,
                            captureTime,
                            stats);

                    handler.post(dispatcher);
                }
            }

            // Pixel-read path. Only this variant feeds the capture time to throttle.adjust, and it
            // passes PixelData instead of a bitmap.
            @Override
            public synchronized void onCaptureResult(PixelData pixels, long captureTime) {

                synchronized (dispatcher) {
                    lastCaptureTime = captureTime;
                    throttle.adjust(lastCaptureTime);

                    dispatcher.dispatch(sessionHost.getSessionId(),
                            null,
                            pixels,
                            null,
                            null,
                            null,
                            captureTime,
                            stats);

                    handler.post(dispatcher);
                }
            }

            @Override
            public synchronized void onCapture(Bitmap bitmap, long captureTime) {

                synchronized (dispatcher) {
                    lastCaptureTime = captureTime;

                    dispatcher.dispatch(sessionHost.getSessionId(),
                            bitmap,
                            null,
                            null,
                            null,
                            null,
                            captureTime,
                            stats);

                    handler.post(dispatcher);
                }
            }
        };

        // Registers this task as the dispatcher's Listener, so upload, skip, same-image and
        // black-image outcomes come back to the methods below.
        dispatcher.attach(this, screenshotListener);

        // Dedicated thread that runs the posted dispatcher. It is also handed to the
        // CaptureManager.
        workerThread = new HandlerThread("lanviza-screenshot-handler", 1);
        workerThread.start();

        requester =
                new CaptureManager(CaptureManager.CaptureMode.MULTIPLE_USE,
                        options,
                        activityProvider,
                        sessionHost.getCaptureContext(),
                        workerThread,
                        resultSink);

        // Built after the thread starts, because getLooper on a started HandlerThread waits for
        // its looper. The resultSink methods read this field only when a result arrives.
        handler = new Handler(workerThread.getLooper());
    }

    /**
     * Same, black and skipped outcomes count as a completed capture, so the interval restarts from
     * now. The empty bitmap and empty pixel callbacks clear inProgress without touching
     * lastScreenshotTime, so the next run may retry.
     */
    @Override
    public void onSameScreenshot() {
        inProgress = false;
        lastScreenshotTime = System.currentTimeMillis();
        if (null != resultSink) {
            resultSink.log(LogEvent.LogLevel.I, "Screenshot is the same as the" + " last one.");
        }
    }

    @Override
    public void onBlackScreenshot() {
        inProgress = false;
        lastScreenshotTime = System.currentTimeMillis();
        if (null != resultSink) {
            resultSink.log(LogEvent.LogLevel.I, "Screenshot is black.");
        }
    }

    /**
     * Upon successful upload, we set #pendingUpload to null so that next time we will take a
     * screenshot again.
     */
    @Override
    public void onUploadSucceeded() {
        pendingUpload = null;
        inProgress = false;
        lastScreenshotTime = System.currentTimeMillis();
        pendingUpload = null;
        if (null != resultSink) {
            resultSink.log(LogEvent.LogLevel.I, "Screenshot upload succeeded.");
        }
    }

    /**
     * Records the hidden-view count as the baseline and re-enables capture.
     */
    public void onResume() {
        lastVersion = sessionHost.getCaptureContext().getHiddenCount();
        enabled = true;
    }

    /**
     * A change in the hidden-view count since resume postpones capture by TIMEOUT_MS. The baseline
     * is not updated here, so every config change extends the delay again while the count differs.
     */
    public void onConfigChanged() {
        if (lastVersion != sessionHost.getCaptureContext().getHiddenCount()) {
            extendDelay();
        }
    }

    /**
     * Disables capture. If the hidden-view count moved since the baseline, it also sets the
     * two-second delay, which stays in force after a later resume because onResume does not clear
     * it. The baseline is then refreshed.
     */
    public void onPause() {
        enabled = false;
        if (lastVersion != sessionHost.getCaptureContext().getHiddenCount()) {
            extendDelay();
        }

        lastVersion = sessionHost.getCaptureContext().getHiddenCount();
    }

    /**
     * Stops the worker thread first, so runnables posted to the handler afterwards are not run,
     * then cancels this TimerTask. Any error from cancel is ignored.
     */
    @Override
    public void quit() {
        quitting = true;

        workerThread.quit();

        try {
            this.cancel();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void run() {
        if (quitting) return;

        if (null == restClient) {
            Log.d(AppConstants.TAG, "restClient is not set!");
            return;
        }

        if (isMuted()) return;

        // Wi-Fi-only mode without Wi-Fi notifies the listener of a skip. The other gates return
        // silently.
        if (options.isWifiOnly() && !ServerSettings.isWifiConnected()) {
            screenshotListener.onSkipped();
            return;
        }

        if (CrashHandlerInstaller.hasCrashed()) {
            return;
        }

        if (!sessionHost.isSessionActive()) return;

        // A screenshot request is in progress..
        if (inProgress) {
            return;
        }

        // We should back off for a while, not capturing anything at all
        if (isThrottled()) {
            return;
        }

        // We shouldn't take a screenshot more often than once per capture interval
        if (System.currentTimeMillis() - lastScreenshotTime < throttle.getCurrentInterval())
            return;

        // Reached only once the interval has elapsed. With lastScreenshotTime 10,000, an interval
        // of 5,000 and the clock at 13,000, the gap of 3,000 is below 5,000, so the run returned
        // above. A stored failed upload takes priority over a new capture.
        if (null != pendingUpload) {
            inProgress = true;

            uploadPending(pendingUpload);
            return;
        }
        // Set before the request, so a callback that clears it is not undone afterwards.
        inProgress = true;
        requester.captureViews(true);
    }

    /**
     * Two gates: the extendDelay window, logged with the remaining milliseconds, and the paused
     * state.
     */
    @Override
    public boolean isThrottled() {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis < nextAllowedTime) {
            Log.d(AppConstants.TAG,
                    "Waiting " + (nextAllowedTime - currentTimeMillis) + " more ms until we can stably capture a screenshot");
            return true;
        }

        return !enabled;
    }

    @Override
    public void onEmptyBitmap() {
        inProgress = false;
        if (null != resultSink) {
            resultSink.log(LogEvent.LogLevel.I, "Screenshot bitmap is empty.");
        }
    }

    @Override
    public void onEmptyPixels() {
        inProgress = false;
        if (null != resultSink) {
            resultSink.log(LogEvent.LogLevel.I, "Screenshot pixel data is empty.");
        }
    }

    /**
     * Starts an independent single-use capture that reports to cb, with a timeout that logs a
     * warning when the capture runs long. When a global runnable exists, the manager receives it
     * as its pending action and stays in activeRequests until the request runs its own pending
     * action, which removes it.
     */
    public static void captureOnce(final SessionHost sessionHost, ActivityProvider activityProvider,
                                   final ScreenshotDataCallback cb) {

        final TimedCaptureCallback request =
                new TimedCaptureCallback(counter, LogEvent.LOGCAT_SINK, new ScreenshotDataCallback() {
                    @Override
                    public void onCaptured(ScreenshotData screenshotData) {
                        cb.onCaptured(screenshotData);
                    }
                });


        final CaptureManager capturer =
                new CaptureManager(CaptureManager.CaptureMode.SINGLE_USE,
                        sessionHost.getOptions(),
                        activityProvider,
                        sessionHost.getCaptureContext(),
                        null,
                        request);

        Runnable runnable = globalRunnable;
        if (runnable != null) {
            capturer.setPendingAction(runnable);
            activeRequests.add(capturer);

            request.setPendingAction(new Runnable() {
                @Override
                public void run() {
                    activeRequests.remove(capturer);
                }
            });
        }

        request.scheduleTimeout(new DelayListener() {
            @Override
            public void onDelay(long millis) {
                Log.w(AppConstants.TAG, "It takes more than " + millis + " milliseconds to capture a screenshot, ignoring");
            }
        });

        capturer.captureViews(true);
    }

    /**
     * Feeds the bitmap to every in-flight one-shot manager. It iterates a copy, so changes to the
     * set during the loop do not affect it.
     */
    public static void publishBitmap(final Bitmap bitmap) {
        final Set<CaptureManager> requests = new HashSet<>(activeRequests);
        for (CaptureManager manager : requests) {
            manager.feedBitmap(bitmap);
        }
    }

    public static void setGlobalRunnable(Runnable runnable) {
        ScreenshotTask.globalRunnable = runnable;
    }

    /**
     * Any failure from resend is logged, as an encryption failure for GeneralSecurityException and
     * as a send failure otherwise. It is then handled like a success: pendingUpload and inProgress
     * are cleared and the interval restarts, so this sender is not resent.
     */
    private void uploadPending(ScreenshotSender pendingUpload) {
        try {
            pendingUpload.resend();
        } catch (Throwable t) {
            if (t instanceof GeneralSecurityException) {
                Log.e(AppConstants.TAG, NameUtils.LogMessages.ENCRYPTION_FAILED, t);
            } else {
                Log.e(AppConstants.TAG, NameUtils.LogMessages.SEND_FAILED, t);
            }
            onUploadSucceeded();
        }
    }

    /**
     * One-shot capture that uploads by itself. Stats and the start time are taken before
     * capturing, so elapsed covers the whole capture. Each result gets a fresh dispatcher with its
     * own AdaptiveInterval and listeners. It is posted on a Handler for the thread running
     * onCaptured, which must have a Looper. Null data or a missing bitmap is dropped.
     */
    public static void captureAndUpload(SessionHost sessionHost, ActivityProvider activityProvider) {
        final PipelineStatsEvent stats = new PipelineStatsEvent(counter.nextSequence());
        final long startTime = System.currentTimeMillis();

        captureOnce(sessionHost, activityProvider, new ScreenshotDataCallback() {
            @Override
            public void onCaptured(ScreenshotData screenshotData) {

                if (null == screenshotData) return;

                if (null != screenshotData.getBitmap()) {
                    ScreenshotDispatcher dispatcher =
                            new ScreenshotDispatcher(sessionHost.getSession(),
                                    sessionHost.getEventQueue(),
                                    sessionHost.getOptions(),
                                    counter,
                                    new AdaptiveInterval(sessionHost.getOptions().getCaptureInterval()));

                    dispatcher.setCollectorConfig(sessionHost.getSession().getEndpoint());
                    dispatcher.setEncryptor(sessionHost.getEncryptor());
                    dispatcher.attach(new DefaultDispatcherListener(), new NoOpFrameListener());

                    long elapsed = System.currentTimeMillis() - startTime;
                    dispatcher.dispatch(sessionHost.getSessionId(),
                            screenshotData.getBitmap(),
                            null,
                            screenshotData.getViewNode(),
                            null,
                            null,
                            elapsed,
                            stats);

                    new Handler().post(dispatcher);
                }
            }
        });
    }

    /**
     * Offers an external bitmap to in-flight one-shot managers and then to this task's manager. If
     * this task's manager accepts it, its own flow handles it. Otherwise the bitmap goes straight
     * to the dispatcher as an EXTERNAL capture with capture time 0, leaving inProgress and the
     * throttle untouched.
     */
    public void captureExternal(final Bitmap bitmap) {
        final Set<CaptureManager> requests = new HashSet<>(activeRequests);
        for (CaptureManager manager : requests) {
            manager.feedBitmap(bitmap);
        }

        if (requester.feedBitmap(bitmap)) {
            return;
        }

        final PipelineStatsEvent stats = new PipelineStatsEvent(counter.nextSequence());
        stats.setMethod(PipelineStatsEvent.CaptureMode.EXTERNAL);
        stats.nextId();

        dispatcher.dispatch(sessionHost.getSessionId(),
                bitmap,
                null,
                null,
                null,
                null,
                0,
                stats);

        handler.post(dispatcher);
    }

    public void setEncryptor(Encryptor encryptor) {
        if (dispatcher != null) dispatcher.setEncryptor(encryptor);
    }

    public void setCollectorConfig(CollectorConfig config) {
        restClient = config;
        if (dispatcher != null) dispatcher.setCollectorConfig(config);
    }

    /**
     * Forwards the rectangle source to the periodic manager.
     */
    public void setRectsSourceFor(Consumer<Consumer<Rect[]>> consumer) {
        rectsSource = consumer;
        requester.requestViewRects(consumer);
    }

    /**
     * Sets the static runnable, so later captureOnce calls pick it up, and passes it to this
     * task's manager.
     */
    public void setRunnable(Runnable command) {
        ScreenshotTask.globalRunnable = command;
        requester.setPendingAction(command);
    }

    /**
     * Keeps the sender for a resend on a later run and restarts the interval. It also queues a
     * NetworkFailureEvent carrying the sender's last send time, the current time and its retry
     * count.
     */
    @Override
    public void onUploadFailed(ScreenshotSender sender) {
        pendingUpload = sender;
        inProgress = false;
        lastScreenshotTime = System.currentTimeMillis();
        if (null != resultSink) {
            resultSink.log(LogEvent.LogLevel.I, "Screenshot upload failed.");
        }

        if (eventQueue != null)
            eventQueue.add(new NetworkFailureEvent("Screenshot upload",
                    sender.getLastSentTime(),
                    System.currentTimeMillis(),
                    sender.getRetryCount(),
                    counter));
    }

    @Override
    public void onSkipped() {
        inProgress = false;
        lastScreenshotTime = System.currentTimeMillis();
        if (null != resultSink) {
            resultSink.log(LogEvent.LogLevel.I,
                    "Screenshot skipped by the provider" + " " + "for safety.");
        }
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    public void extendDelay() {
        nextAllowedTime = System.currentTimeMillis() + TIMEOUT_MS;
    }

    @Override
    public void mute() {
        muted = true;
    }

    @Override
    public void unmute() {
        muted = false;
    }

    /**
     * Listener supplied by the task's owner. run calls onSkipped in Wi-Fi-only mode when there is
     * no Wi-Fi.
     */
    public interface ScreenshotListener extends DelayListener {

        void onSkipped();

        void onTimeout(int preferredInterval);
    }
}
