/*
 * Service message carrying a snapshot list of alerts plus a flag telling whether one of them is
 * new.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.alert.IAlert;

import java.util.ArrayList;
import java.util.List;

/**
 * The alerts, and whether one of them is new.
 */
public class AlertListMessage extends ServiceMessage {

    private static final long serialVersionUID = -623670033194486133L;

    private ArrayList<IAlert> alerts;

    private boolean newAlert;

    public AlertListMessage() {
    }

    public AlertListMessage(List<IAlert> alerts, boolean newAlert) {
        // Copies the caller's list into a fresh ArrayList, so later changes to that list do not
        // reach the message; a null list throws NullPointerException here.
        this.alerts = new ArrayList<IAlert>(alerts);
        this.newAlert = newAlert;
    }

    public List<IAlert> getAlerts() {
        // Returns the internal list itself, not a copy; it is null after the no-argument
        // constructor.
        return alerts;
    }

    public boolean isNewAlert() {
        return newAlert;
    }

    @Override
    public String toString() {
        return super.toString() + "[alerts=" + alerts + ", newAlert=" + newAlert + "]";
    }
}
