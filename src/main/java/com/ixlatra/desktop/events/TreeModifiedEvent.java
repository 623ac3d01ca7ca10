package com.ixlatra.desktop.events;

import com.renrilin.event.IEvent;

/**
 * The selection of a tree was changed (changed) or cleared.
 */
public class TreeModifiedEvent implements IEvent {

    private final boolean changed;

    public TreeModifiedEvent(boolean changed) {
        this.changed = changed;
    }

    public boolean isChanged() {
        return changed;
    }
}
