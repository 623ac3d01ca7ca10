package com.renrilin.config;

import com.renrilin.event.IEvent;

/**
 * Base of the events a ConfigItem fires when its value changes; each settings class declares its
 * own subclasses, which need a public no-argument constructor.
 */
public abstract class AConfigItemModifiedEvent implements IEvent {
}
