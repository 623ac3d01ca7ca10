/*
 * Service message with a snapshot of the network's computers and a flag telling whether the list
 * is the whole set.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.Computer;

import java.util.ArrayList;
import java.util.List;

/**
 * The computers of the user's network with their connection state; complete if the list holds
 * them all.
 */
public class ComputersMessage extends ServiceMessage {

    private static final long serialVersionUID = -7396660825505397286L;

    private ArrayList<Computer> computers;

    private boolean complete;

    public ComputersMessage() {
    }

    public ComputersMessage(List<Computer> computers, boolean complete) {
        // Copies the given list, so later changes by the caller do not show; a null list throws
        // NullPointerException.
        this.computers = new ArrayList<Computer>(computers);
        this.complete = complete;
    }

    public List<Computer> getComputers() {
        // Returns the internal copy, not a new one; null after the no-argument constructor.
        return computers;
    }

    public boolean isComplete() {
        return complete;
    }

    @Override
    public String toString() {
        // Prints only the count, not the computers; a null list from the no-argument constructor
        // shows as 0.
        return super.toString() + "[computers=" + (computers != null ? computers.size() : 0) + ", complete=" + complete + "]";
    }
}
