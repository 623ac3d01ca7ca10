package com.ixlatra.desktop.events;

import com.renrilin.event.IEvent;

/**
 * A tree node was expanded whose children are not loaded yet.
 */
public class LoadTreeChildrenEvent implements IEvent {

    private final Object element;

    public LoadTreeChildrenEvent(Object element) {
        this.element = element;
    }

    public Object getElement() {
        return element;
    }
}
