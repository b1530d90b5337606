/*
 * Decides, when its timer fires, whether a session has run past its timeout since this task was
 * built. The session's elapsed time is captured at construction and compared on run: past the cap
 * it queues a timed signal event and notifies the callback silently, otherwise it notifies only
 * when the session is no longer active. The timer is cancelled after the check, and quit cancels
 * it too.
 */
package com.lanviza.engine;

import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.events.TimedSignalEvent;
import com.lanviza.util.tasks.StoppableTask;
import com.lanviza.queue.EventQueue;

import java.util.Timer;

public class BackgroundCapTask extends StoppableTask {

    private final Timer                     timer;
    private final Session session;
    private final SessionLengthTask         callback;
    private final long                      startTime;
    private final EventQueue eventQueue;

    /**
     * Makes run act at most once. Because run is synchronized, a second concurrent call sees true
     * and returns before any check.
     */
    private volatile boolean stopped = false;

    public BackgroundCapTask(Session session,
                             Timer timer,
                             EventQueue eventQueue,
                             SessionLengthTask callback) {

        startTime = session.getElapsedTime();
        this.session = session;
        this.timer = timer;
        this.eventQueue = eventQueue;
        this.callback = callback;
    }

    @Override
    public void quit() {
        super.quit();

        if (timer != null) {
            // Any throwable from cancel is swallowed, so quit cannot fail on the timer.
            try {
                timer.cancel();
            } catch (Throwable t) {
            }
        }
    }

    @Override
    public synchronized void run() {
        Log.d(AppConstants.TAG, "Background task run");

        if (stopped) {
            return;
        }
        stopped = true;

        Log.d(AppConstants.TAG, "Checking if session should be stopped " + (session.getElapsedTime() - startTime) + " " + session.getTimeout());

        if (session.getElapsedTime() - startTime >= session.getTimeout()) {
            Log.d(AppConstants.TAG, "Sending session background cap event");
            // The event time is the moment the cap was reached, divided by 1000L. For example,
            // start 5000 and timeout 30000 give 35.
            eventQueue.add(new TimedSignalEvent((startTime + session.getTimeout()) / 1000L));
            if (callback != null) {
                callback.onLengthReachedSilently();
            }
        } else if (!session.isActive() && callback != null) {
            callback.onLengthReached();
        }

        if (timer != null) {
            timer.cancel();
        }
    }
}
