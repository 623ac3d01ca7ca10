package com.ixlatra.service.backup;

import com.ixlatra.common.alert.IAlert;
import com.ixlatra.service.CPService;
import com.ixlatra.service.peer.PeerController;
import com.renrilin.watcher.ISystemCheck;

import java.util.Collection;
import java.util.logging.Logger;

/**
 * Runs every 5 minutes. Sends the authority the alerts that could not be sent when they arose
 * (kept in the model), once signed in to it; an alert that fails again is kept again, an expired
 * one is dropped.
 */
public class CPCAlertCheck implements ISystemCheck {

    private static final Logger log = Logger.getLogger(CPCAlertCheck.class.getName());

    private final CPService app;

    public CPCAlertCheck(CPService app) {
        this.app = app;
    }

    public long getDelay() {
        return 300000L; // 5 minutes
    }

    public boolean performCheck() {
        final PeerController pc = app.getPeer();
        if (pc == null || app.getModel() == null || !pc.isCPCLoggedIn()) {
            return true;
        }
        final Collection<IAlert> alerts = app.getModel().getAndClearCPCAlerts();
        if (alerts.isEmpty()) {
            return true;
        }
        app.getModel().save();
        log.info("Sending " + alerts.size() + " stored alert(s) to CPC.");
        for (IAlert alert : alerts) {
            if (alert.isExpired()) {
                log.info("Dropping expired alert " + alert);
            } else {
                pc.sendCPCAlert(alert);
            }
        }
        return true;
    }
}
