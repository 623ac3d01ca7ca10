/*
 * Request that applies one Action to the restore job named by restoreId.
 */
package com.ixlatra.service.ui.message;

/**
 * Starts, stops or removes a restore job.
 */
public class ControlRestoreMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = -5818079084702969798L;

    /**
     * The three operations a message can carry; exactly one is stored per message.
     */
    public enum Action {
        REMOVE, START, STOP
    }

    /**
     * Null after the no-argument constructor.
     */
    private Action action;

    /**
     * A primitive long, so it is 0 after the no-argument constructor.
     */
    private long restoreId;

    public ControlRestoreMessage() {
    }

    public ControlRestoreMessage(Action action, long restoreId) {
        this.action = action;
        this.restoreId = restoreId;
    }

    public Action getAction() {
        return action;
    }

    public long getRestoreId() {
        return restoreId;
    }

    @Override
    public String toString() {
        return super.toString() + "[action=" + action + ", restoreId=" + restoreId + "]";
    }
}
