package com.renrilin.os.win.activity;

import com.renrilin.activity.IUserActivityDriver;

/**
 * The user's activity as the tray program, which runs in the user's session, reports it to the
 * service (UserActivityMessage): used where the service itself cannot see the user's input.
 */
public class TrayUserActivityDriver implements IUserActivityDriver {

    private volatile long lastActivity;

    /**
     * @param lastActivity the time of the user's last activity the tray saw, in milliseconds
     */
    public void setUserActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    public long getLastActivityTime() {
        return lastActivity;
    }
}
