/*
 * Records method-use events by name and hands each one to an EventQueue as a MethodUseEvent. Calls
 * made before a queue is set are held in a pending set. setQueue then sends them all and empties
 * that set. Both sets compare entries by name only. A name is therefore sent at most once for the
 * buffer's lifetime, and only the first parameters recorded under that name reach the queue.
 */
package com.lanviza.engine;

import com.lanviza.events.MethodUseEvent;
import com.lanviza.queue.EventQueue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EventBuffer {

    private EventQueue queue;
    /**
     * Because PendingEvent equality ignores params, a second record of the same name before the
     * queue exists is dropped by HashSet.add, keeping the first params.
     */
    private final HashSet<PendingEvent> pending = new HashSet<PendingEvent>();
    private final HashSet<PendingEvent> sent = new HashSet<PendingEvent>();

    /**
     * Holds the buffer monitor and then the pending monitor, the same order record uses, while it
     * drains pending into the new queue.
     */
    public synchronized void setQueue(EventQueue queue) {
        this.queue = queue;
        synchronized (pending) {
            if (pending.size() > 0) {
                for (PendingEvent pendingEvent : pending) {
                    send(pendingEvent);
                }
                pending.clear();
            }
        }
    }

    /**
     * Returns a new set of names, so callers cannot change pending through it.
     */
    Set<String> getPendingNames() {
        Set<PendingEvent> pendingEvents = Collections.unmodifiableSet(pending);
        Set<String> names = new HashSet<String>();
        for (PendingEvent event : pendingEvents) {
            names.add(event.name);
        }
        return names;
    }

    public synchronized void record(String methodName) {
        if (queue == null) {
            synchronized (pending) {
                pending.add(new PendingEvent(methodName));
            }
        } else {
            send(new PendingEvent(methodName));
        }
    }

    public synchronized void record(String methodName, Map<String, String> params) {
        if (queue == null) {
            synchronized (pending) {
                pending.add(new PendingEvent(methodName, params));
            }
        } else {
            send(new PendingEvent(methodName, params));
        }
    }

    /**
     * The queue must already be set before this is called. Both callers reach it only after
     * setQueue has assigned a queue or record has found one present.
     */
    private void send(PendingEvent event) {
        // Once a name has been sent, later records under that name are ignored even if their
        // params differ.
        if (sent.contains(event)) {
            return;
        }
        queue.add(new MethodUseEvent(event.name, event.params));
        sent.add(event);
    }

    Set<String> getSentNames() {
        Set<PendingEvent> sentEvents = Collections.unmodifiableSet(sent);
        Set<String> names = new HashSet<String>();
        for (PendingEvent event : sentEvents) {
            names.add(event.name);
        }
        return names;
    }

    /**
     * The name must be non-null, because hashCode and equals dereference it.
     */
    private class PendingEvent {
        final public String name;
        final public Map<String, String> params;

        public PendingEvent(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }

        public PendingEvent(String name) {
            this.name = name;
            this.params = null;
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof PendingEvent) {
                return name.equals(((PendingEvent) o).name);
            }
            // For objects that are not PendingEvent this falls back to identity, which is false
            // for any other object.
            return super.equals(o);
        }
    }
}
