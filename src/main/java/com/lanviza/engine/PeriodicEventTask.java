/*
 * A timer task that takes a state snapshot string on each run. Only when the snapshot differs from
 * the previous one does it queue it as an info-level log event and flush the queue at once. Muting
 * skips runs until unmute, and quit skips them for good.
 */
package com.lanviza.engine;

import com.lanviza.events.LogEvent;
import com.lanviza.utils.lifecycle.LogControl;
import com.lanviza.utils.lifecycle.LogSink;
import com.lanviza.util.state.StateSnapshot;
import com.lanviza.queue.EventQueue;

import java.util.TimerTask;

public class PeriodicEventTask extends TimerTask implements LogControl, LogSink {

    private EventQueue queue;
    private boolean muted = false;
    private boolean quitted = false;
    /**
     * Starts as "[]", so a first snapshot equal to "[]" is never sent.
     */
    private String lastPayload = "[]";

    public PeriodicEventTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {

        if (muted || quitted) {
            return;
        }

        String payload = StateSnapshot.capture();

        if (!lastPayload.equals(payload)) {
            queue.add(new LogEvent(LogEvent.LogLevel.I, payload));
            queue.flush();

            // Updated only after sending, so repeated identical snapshots produce no events.
            lastPayload = payload;
        }
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    @Override
    public void mute() {
        muted = true;
    }

    @Override
    public void quit() {
        quitted = true;
    }

    @Override
    public void unmute() {
        muted = false;
    }
}
