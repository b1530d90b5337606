/*
 * Records caught exceptions reported by app code, either as ready-made stack trace text through
 * onMessage or as a Throwable through onError, and adds each one as a caught-exception meta event
 * on the host's event queue. Both paths share logCount, so together they record at most
 * MAX_ENTRIES entries until onContextReady resets the count.
 */
package com.lanviza.developer;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.core.ExceptionReporter;
import com.lanviza.core.SessionHost;
import com.lanviza.data.json.DataMap;
import com.lanviza.events.Event;
import com.lanviza.utils.format.ThrowableFormatter;
import com.lanviza.queue.EventQueue;

public class DeveloperLogger extends ExceptionReporter {

    /**
     * After five recorded entries, every further report is dropped until onContextReady resets
     * logCount to zero.
     */
    static final int MAX_ENTRIES = 5;
    private static final String DEVELOPER_SOURCE = "developer";
    private static final String LOGS_NAME = "logs";

    private final SessionHost host;
    private int logCount = 0;

    public DeveloperLogger(SessionHost host) {
        this.host = host;
    }

    private void logStackTraceText(String stackTrace) {
        // An empty or null trace is warned about with a fresh exception, so the log shows the
        // caller's stack, and the check below then drops it without counting it.
        if (TextUtils.isEmpty(stackTrace)) {
            String message = "LanviZa can't log an empty stacktrace.";
            Log.w(AppConstants.TAG, message, new IllegalArgumentException());
        }

        if (logCount >= MAX_ENTRIES || TextUtils.isEmpty(stackTrace)) {
            return;
        }

        EventQueue eventQueue = host.getEventQueue();
        // With no event queue the report is discarded and not counted, so it does not use up the
        // cap.
        if (null == eventQueue) {
            return;
        }

        // The trace text goes under "throwable" and the map is queued under the key "data".
        DataMap entry = new DataMap();
        entry.put("throwable", stackTrace);
        entry.put("source", DEVELOPER_SOURCE); // attribute where we got this
        eventQueue.addMetaEvent(Event.META_TYPE_CAUGHT_EXCEPTION, "data", entry);

        logCount++;
    }

    @Override
    public void onContextReady(Context context) {
        logCount = 0;
    }

    @Override
    public void onMessage(String stackTrace) {
        logStackTraceText(stackTrace);
    }

    private void logThrowableInternal(Throwable throwable) {
        if (throwable == null) {
            String message = "LanviZa can't log a null throwable.";
            Log.w(AppConstants.TAG, message, new IllegalArgumentException());
        }

        if (logCount >= MAX_ENTRIES || throwable == null) {
            return;
        }

        EventQueue eventQueue = host.getEventQueue();
        if (null == eventQueue) {
            return;
        }

        // Formatting happens only after the cap and queue checks, so throwables over the limit are
        // never formatted.
        String stackTrace = ThrowableFormatter.format(throwable);
        DataMap entry = new DataMap();
        entry.put("throwable", stackTrace);
        entry.put("source", DEVELOPER_SOURCE); // attribute where we got this
        eventQueue.addMetaEvent(Event.META_TYPE_CAUGHT_EXCEPTION, "data", entry);

        logCount++;
    }

    @Override
    public void onError(Throwable throwable) {
        logThrowableInternal(throwable);
    }

}
