package com.ixlatra.service.model;

import com.ixlatra.common.alert.IAlert;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The alerts the service shows the user, kept by guid in the order they were added, and saved
 * with the ServiceModel. The changing methods don't tell the observers: callers save the model
 * and then call notifyObservers.
 *
 * An alert added since the user last acknowledged the alerts (clearNewAlert, when the desktop
 * connects or an alert is dismissed) makes the alerts "new": the UI marks them, and the tray shows
 * its alert icon while such an alert is still there (isNewDesktopAlert).
 */
public class AlertModel extends Model implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(AlertModel.class.getName());

    private final Map<String, IAlert> alerts = new LinkedHashMap<String, IAlert>();

    private boolean newAlert;

    /**
     * Adds the alert unless one with its guid is there already.
     * @return true if it was added
     */
    public synchronized boolean add(IAlert alert) {
        if (alerts.containsKey(alert.getGuid())) {
            return false;
        }
        alerts.put(alert.getGuid(), alert);
        newAlert = true;
        return true;
    }

    /**
     * Adds the alert in place of any with its guid.
     */
    public synchronized void addReplace(IAlert alert) {
        alerts.put(alert.getGuid(), alert);
        newAlert = true;
    }

    public synchronized IAlert get(String guid) {
        return alerts.get(guid);
    }

    /**
     * @return true if an alert with this guid was there
     */
    public synchronized boolean remove(String guid) {
        return alerts.remove(guid) != null;
    }

    /**
     * Removes every alert of the class (or of a subclass of it).
     * @return true if any was removed
     */
    public synchronized boolean removeType(Class<? extends IAlert> type) {
        boolean removed = false;
        for (Iterator<IAlert> it = alerts.values().iterator(); it.hasNext();) {
            if (type.isInstance(it.next())) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    public synchronized void clear() {
        alerts.clear();
        newAlert = false;
    }

    /**
     * Drops the expired alerts.
     */
    public synchronized void cleanup() {
        for (Iterator<IAlert> it = alerts.values().iterator(); it.hasNext();) {
            if (it.next().isExpired()) {
                it.remove();
            }
        }
    }

    /**
     * @return a copy of the alerts, oldest first
     */
    public synchronized List<IAlert> list() {
        return new ArrayList<IAlert>(alerts.values());
    }

    /**
     * @return true if an alert was added since the user last acknowledged the alerts
     */
    public synchronized boolean isNewAlert() {
        return newAlert;
    }

    /**
     * @return true if an alert was added since the user last acknowledged the alerts and there
     *         still is one to show
     */
    public synchronized boolean isNewDesktopAlert() {
        return newAlert && !alerts.isEmpty();
    }

    /**
     * The user has seen the alerts.
     */
    public synchronized void clearNewAlert() {
        newAlert = false;
    }

    public void log() {
        for (IAlert alert : list()) {
            log.config("AlertModel.alert=" + alert);
        }
        log.config("AlertModel.newAlert=" + isNewAlert());
    }
}
