package com.lanviza.modules.sensors.scheduledSensors;

import android.graphics.Rect;
import android.view.View;

import com.lanviza.events.Event;
import com.lanviza.util.platform.ScreenUtils;
import com.lanviza.utils.views.DisplayUtils;
import com.lanviza.utils.views.ViewNode;
import com.lanviza.modules.capture.HiddenViewRegistry;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gathers view hierarchy and reports it as a View Node event.
 */
public class ViewTreeSensor extends ScheduledSensor {
    private int sequence = 0; // series of an event, just for the sake of order, when sorted

    private ViewNode lastRoot = null; // last reported view tree, to avoid sending redundant view trees

    public ViewTreeSensor(EventQueue eventQueue) {
        super(eventQueue);
    }

    /**
     * @return true if "node" is not null and does not match "previous" node
     * @note this function is needed to check if was there ever a change in view hierarchy, this avoids
     * sending view hierarchy events when nothing has changed
     */
    private boolean hasChanged(ViewNode node, ViewNode previous) {
        // A null current tree never counts as a change, so lastRoot keeps the last non-null tree
        // sent.
        if (node == null && previous == null) {
            return false; // nothing changed, both here are null
        } else if (node == null) {
            return false; // current node is null, nothing to report
        } else if (previous == null) {
            return true; // current is not null, previous is null, this does not match!
        }

        // Compared by string form, so trees whose toString output matches count as unchanged.
        String first = node.toString();
        String second = previous.toString();

        return !second.equals(first);
    }

    @Override
    public void collect() {
        View[] ownerViews = ScreenUtils.getRootViews();

        if (ownerViews == null || ownerViews.length == 0) {
            return; // no views to process
        }

        List<View> views = DisplayUtils.toViewList(ownerViews);
        int maxWidth = DisplayUtils.computeWidth(views);
        int maxHeight = DisplayUtils.computeHeight(views);
        if (maxHeight <= 0 || maxWidth <= 0) {
            return; // ignore screens with invalid dimensions
        }

        final HiddenViewRegistry viewRegistry = new HiddenViewRegistry();
        final Set<String> softwareLayers = new HashSet<>();

        ViewNode currentViewNode = DisplayUtils.buildTree(views, viewRegistry, maxWidth, maxHeight, softwareLayers);
        // Because lastRoot is not replaced by null, a tree equal to the last one sent is not
        // resent after an empty interval.
        boolean changed = hasChanged(currentViewNode, lastRoot);
        if (!changed) {
            return; // we have a non-changing view node, or had one before
        }

        lastRoot = currentViewNode;

        // View tree events also have a sequence (order) attribute
        // so that in asynchronous/out of order scenarios, you can re-order them
        Map<String, Object> eventData = new HashMap<>(2);
        // Incremented only when an event is queued, so seq values have no gaps.
        eventData.put("seq", sequence++); // a steady increase for this sample of session data
        eventData.put("viewNode", currentViewNode);

        Event event = new Event(Event.VIEWTREE_TYPE, eventData);

        getQueue().add(event);
    }
}
