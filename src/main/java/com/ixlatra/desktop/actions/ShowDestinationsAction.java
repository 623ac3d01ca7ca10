/*
 * Running this action hands it to ActionManager.navigate. Desktop makes a Listener on itself the
 * navigator, and its handleEvent(ShowDestinationsAction) gives focus to the row for this guid.
 */
package com.ixlatra.desktop.actions;

import com.renrilin.event.IEvent;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.IAction;

/**
 * Go to the destinations page, at the given destination.
 */
public class ShowDestinationsAction implements IAction, IEvent {

    private final long guid;

    public ShowDestinationsAction(long guid) {
        this.guid = guid;
    }

    public long getGuid() {
        return guid;
    }

    public void run() {
        ActionManager.navigate(this);
    }

    @Override
    public String toString() {
        return "ShowDestinationsAction[" + guid + "]";
    }
}
