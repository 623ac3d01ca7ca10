package com.renrilin.event;

/**
 * Something that happened, handed to the listeners registered for its class.
 */
public interface IEvent {
}
