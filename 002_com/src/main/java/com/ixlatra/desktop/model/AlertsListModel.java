package com.ixlatra.desktop.model;

import com.ixlatra.common.alert.IAlert;

import java.util.ArrayList;
import java.util.List;

/**
 * The alerts the service last listed (AlertListMessage).
 */
public class AlertsListModel extends Model {

    private volatile List<IAlert> alerts = new ArrayList<IAlert>();

    public void setAlerts(List<IAlert> alerts) {
        this.alerts = new ArrayList<IAlert>(alerts);
    }

    public List<IAlert> getAlerts() {
        return new ArrayList<IAlert>(alerts);
    }
}
