/*
 * Carries the number of minutes for which all backup pauses.
 */
package com.ixlatra.service.ui.message;

/**
 * Pauses all backup for some minutes.
 */
public class PauseSystemMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 5199249599475088261L;

    /**
     * An int count of minutes, stored as given with no range check; the no-arg constructor leaves
     * it 0.
     */
    private int minutes;

    public PauseSystemMessage() {
    }

    public PauseSystemMessage(int minutes) {
        this.minutes = minutes;
    }

    public int getMinutes() {
        return minutes;
    }

    @Override
    public String toString() {
        return super.toString() + "[minutes=" + minutes + "]";
    }
}
