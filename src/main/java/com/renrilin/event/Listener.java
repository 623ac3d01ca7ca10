package com.renrilin.event;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hands each event to the target's public handleEvent method whose parameter is the event's own
 * class or its nearest superclass. Events the target has no such method for are dropped.
 */
public class Listener implements IListener {

    private static final Logger log = LoggerFactory.getLogger(Listener.class);

    private final Object target;

    public Listener(Object target) {
        this.target = target;
    }

    public void handleEvent(IEvent event) {
        for (Class<?> c = event.getClass(); c != null; c = c.getSuperclass()) {
            final Method method;
            try {
                method = target.getClass().getMethod("handleEvent", c);
            } catch (NoSuchMethodException e) {
                continue;
            }
            try {
                method.trySetAccessible();
                method.invoke(target, event);
            } catch (InvocationTargetException e) {
                log.warn("Listener: {} failed to handle {}", target.getClass().getName(), event, e.getCause());
            } catch (IllegalAccessException e) {
                log.warn("Listener: cannot call {}", method, e);
            }
            return;
        }
        log.debug("Listener: {} has no handleEvent for {}", target.getClass().getName(), event);
    }
}
