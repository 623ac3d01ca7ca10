/*
 * Callback contract through which events are delivered to their receivers.
 */
package com.renrilin.event;

/**
 * Receives events.
 */
public interface IListener {

    void handleEvent(IEvent event);
}
