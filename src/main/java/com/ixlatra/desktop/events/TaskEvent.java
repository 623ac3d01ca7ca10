package com.ixlatra.desktop.events;

import com.renrilin.event.IEvent;

import java.io.Serializable;

/**
 * An event of a task panel: what opens a panel, or what a panel asks its controller to do. The
 * source may be null (an event sent from no widget).
 */
public class TaskEvent implements IEvent, Serializable {

    private static final long serialVersionUID = 1L;

    private final transient Object source;

    public TaskEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[source=" + source + "]";
    }
}
