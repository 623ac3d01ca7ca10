package com.renrilin.peer;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.peer.event.ConnectAttemptCycleFailedEvent;
import com.renrilin.peer.event.DisconnectedEvent;
import com.renrilin.peer.event.JoinEvent;

/**
 * A peer listener that hands each peer event to the handleEvent method of its type; subclasses
 * override the ones they need.
 */
public abstract class PeerEventAdapter implements IListener {

    public void handleEvent(IEvent event) {
        if (event instanceof JoinEvent) {
            handleEvent((JoinEvent) event);
        } else if (event instanceof DisconnectedEvent) {
            handleEvent((DisconnectedEvent) event);
        } else if (event instanceof ConnectAttemptCycleFailedEvent) {
            handleEvent((ConnectAttemptCycleFailedEvent) event);
        }
    }

    public void handleEvent(JoinEvent event) {
        // not of interest unless overridden
    }

    public void handleEvent(DisconnectedEvent event) {
        // not of interest unless overridden
    }

    public void handleEvent(ConnectAttemptCycleFailedEvent event) {
        // not of interest unless overridden
    }
}
