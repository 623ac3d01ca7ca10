package com.renrilin.swt.util;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;

import java.util.logging.Logger;

/**
 * Runs the user's actions. A move to another page of the window (a navigation event) goes to the
 * window's navigator, set by the window.
 */
public class ActionManager {

    private static final Logger log = Logger.getLogger(ActionManager.class.getName());

    private static volatile IListener navigator;

    private ActionManager() {
    }

    public static void run(IAction action) {
        log.fine("run " + action);
        action.run();
    }

    public static void setNavigator(IListener listener) {
        navigator = listener;
    }

    /**
     * Hands the event to the window's navigator; without a window there is nowhere to go.
     */
    public static void navigate(IEvent event) {
        IListener n = navigator;
        if (n != null) {
            n.handleEvent(event);
        } else {
            log.fine("no navigator for " + event);
        }
    }
}
