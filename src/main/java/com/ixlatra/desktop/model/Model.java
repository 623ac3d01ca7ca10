/*
 * Delivers a model's changes to its observers by calling a public handleModelUpdate method found
 * by reflection. The lookup starts at the most specific model class that the observer accepts. An
 * observer that is a widget gets the call on its display's thread, and the widget is checked for
 * disposal both before and after the hand-off. Any other observer is called on the notifying
 * thread. An exception thrown by an observer is logged, and the remaining observers are still
 * notified.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.desktop.interfaces.IModelObserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

/**
 * A part of the desktop's state that observers watch (see IModelObserver). Models are updated
 * from the messaging thread; notifyUpdate hands widgets the change on their display's thread (at
 * once when called there) and skips disposed ones.
 */
public class Model {

    private static final Logger log = Logger.getLogger(Model.class.getName());

    /**
     * Copy-on-write, so notifyUpdate iterates over a snapshot while observers are added or removed
     * from another thread.
     */
    private final List<IModelObserver> observers = new CopyOnWriteArrayList<IModelObserver>();

    public void addObserver(IModelObserver observer) {
        // The contains check keeps one observer from being registered twice, so it gets one call
        // per notifyUpdate.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(IModelObserver observer) {
        observers.remove(observer);
    }

    public void notifyUpdate() {
        for (final IModelObserver observer : observers) {
            if (observer instanceof Widget) {
                final Widget widget = (Widget) observer;
                if (widget.isDisposed()) {
                    continue;
                }
                Display display = widget.getDisplay();
                if (display.getThread() == Thread.currentThread()) {
                    update(observer);
                } else {
                    // Queued, so the widget may be disposed before the runnable runs; that is why
                    // it is checked again inside.
                    display.asyncExec(new Runnable() {
                        public void run() {
                            if (!widget.isDisposed()) {
                                update(observer);
                            }
                        }
                    });
                }
            } else {
                update(observer);
            }
        }
    }

    private void update(IModelObserver observer) {
        // Walks from the model's runtime class up to, but not including, Object. For a
        // RestoreFileTreeModel it tries handleModelUpdate(RestoreFileTreeModel) and then
        // handleModelUpdate(Model), and the first match wins.
        for (Class<?> c = getClass(); c != Object.class; c = c.getSuperclass()) {
            final Method method;
            try {
                method = observer.getClass().getMethod("handleModelUpdate", c);
            } catch (NoSuchMethodException e) {
                continue;
            }
            try {
                // Lets a public method declared in a non-public class, such as an anonymous one,
                // still be invoked.
                method.setAccessible(true);
                method.invoke(observer, this);
            } catch (InvocationTargetException e) {
                // Logs the observer's own exception, unwrapped.
                log.log(Level.WARNING, observer.getClass().getName() + " failed on " + getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                log.log(Level.WARNING, "Cannot call " + method, e);
            }
            // Stops after the first method found, whether the call succeeded or failed, so each
            // observer is called at most once per update.
            return;
        }
    }
}
