/*
 * A request carrying one long, the time of the user's last activity, set only by the constructor.
 * The no-argument constructor leaves it 0.
 */
package com.ixlatra.service.ui.message;

/**
 * The time of the user's last activity.
 */
public class UserActivityMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 7750307052386731827L;

    private long lastActivity;

    public UserActivityMessage() {
    }

    public UserActivityMessage(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    @Override
    public String toString() {
        return super.toString() + "[lastActivity=" + lastActivity + "]";
    }
}
