/*
 * Keeps the desktop's AppModel in step with the service. Each receiveMessage overload writes its
 * message's value into one part of the model and then calls notifyUpdate on that part, so its
 * observers redraw from the new state. Backup query results are not stored but passed on to
 * whichever receivers are registered at that moment. In Desktop this receiver sits behind a
 * UIMessageReceiverProxy, so these methods run on the display's thread, one message at a time.
 */
package com.ixlatra.desktop;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.service.ui.message.AlertListMessage;
import com.ixlatra.service.ui.message.BackupQueryResult;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.BackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.ixlatra.service.ui.message.ScanStoppedMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.TargetComputerUsagesMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageReceiverProxy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * Turns what the service sends the desktop on its own (its broadcasts and the answers to the
 * desktop's start-up requests) into the models the screens observe.
 */
public class ServiceMessageReceiver {

    private static final Logger log = Logger.getLogger(ServiceMessageReceiver.class.getName());

    private final AppModel app;

    /**
     * Copy-on-write, so iterating over a snapshot lets a receiver add or remove itself while a
     * result is being delivered, without a ConcurrentModificationException.
     */
    private final List<Object> queryResultReceivers = new CopyOnWriteArrayList<Object>();

    public ServiceMessageReceiver(AppModel app) {
        this.app = app;
    }

    /**
     * The receiver gets the results of backup queries (children, searches, sizes of a backup's
     * files), which the service sends to every desktop, in its receiveMessage methods.
     */
    public void addQueryResultReceiver(Object receiver) {
        queryResultReceivers.add(receiver);
    }

    public void removeQueryResultReceiver(Object receiver) {
        queryResultReceivers.remove(receiver);
    }

    public void receiveMessage(BackupQueryResult<?> message) {
        for (Object receiver : queryResultReceivers) {
            // Each receiver gets the result through its own receiveMessage overload for the
            // result's class; with no receivers registered, the result is dropped.
            MessageReceiverProxy.deliver(receiver, message);
        }
    }

    public void receiveMessage(IMessage message) {
        // Logged at fine level only: no model changes.
        log.fine("not for the models: " + message);
    }

    public void receiveMessage(UsersMessage message) {
        app.getUser().setUserId(message.getUserId());
        app.getUser().notifyUpdate();
    }

    /**
     * The self computer's data key checksum tells whether this computer holds its key.
     */
    public void receiveMessage(ComputersMessage message) {
        SocialNetworkModel social = app.getSocial();
        // The computer list is replaced whole by this message's computers, not merged with the
        // earlier list.
        social.getComputers().setComputers(message.getComputers().toArray(new Computer[0]));
        for (Computer c : message.getComputers()) {
            // If no computer in the message is marked self, the system model is left as it was and
            // is not notified.
            if (c.isSelf()) {
                app.getSystem().setPrivateKeyExists(c.getPrivateKeyChecksum() != null);
                app.getSystem().notifyUpdate();
            }
        }
        // Social observers are told once, after the list and any key flag are set, so they never
        // see a half-applied list.
        social.notifyUpdate();
    }

    /**
     * Each usage goes to its target's model (the computer that holds the backup), or to its
     * source's when the target is unknown.
     */
    public void receiveMessage(TargetComputerUsagesMessage message) {
        SocialNetworkModel social = app.getSocial();
        ComputerListModel computers = social.getComputers();
        // Usages are cleared first, so that only this message's usages remain on the computer
        // models.
        computers.clearUsages();
        for (TargetComputerUsage usage : message.getValue()) {
            // Example: a usage with target 7 (not in the list) and source 3 (in the list) is added
            // to computer 3. A usage with neither guid in the list is dropped.
            ComputerModel cm = computers.getComputer(usage.getTargetGuid());
            if (cm == null) {
                cm = computers.getComputer(usage.getSourceGuid());
            }
            if (cm != null) {
                cm.addUsage(usage);
            }
        }
        social.notifyUpdate();
    }

    public void receiveMessage(BackupStatsMessage message) {
        app.getBackupStats().update(message.getValue());
    }

    public void receiveMessage(BackupStatsSummaryMessage message) {
        app.getSystem().update(message.getValue());
        app.getSystem().notifyUpdate();
    }

    public void receiveMessage(ScanStatsMessage message) {
        app.getScanStats().setScanStats(message.getValue());
        app.getScanStats().notifyUpdate();
    }

    public void receiveMessage(ScanStartedMessage message) {
        // The stats are set before the scanning flag, and both are set before notifying, so
        // observers see the new stats and flag together.
        app.getScanStats().setScanStats(message.getValue());
        app.getScanStats().setScanning(true);
        app.getScanStats().notifyUpdate();
    }

    public void receiveMessage(ScanStoppedMessage message) {
        app.getScanStats().setScanStats(message.getValue());
        app.getScanStats().setScanning(false);
        app.getScanStats().notifyUpdate();
    }

    public void receiveMessage(GetConfigResponseMessage message) {
        app.getConfigModel().setConfigXml(message.getConfigXml());
        app.getConfigModel().notifyUpdate();
    }

    public void receiveMessage(UpdateLicenseMessage message) {
        app.getLicenseModel().setLicense(message.getLicense(), message.isAuthenticated(), message.getUsername(),
            message.getAuthorizeRules(), message.getSecurityKeyType());
        app.getLicenseModel().notifyUpdate();
    }

    /**
     * The service's answer to the desktop's StatusQueryMessage: the signed-in user and the
     * licence.
     */
    public void receiveMessage(StatusResponseMessage message) {
        if (message.getUser() != null) {
            app.getUser().setUserId(message.getUser().getUserId());
            app.getUser().notifyUpdate();
        }
        // The licence is passed on to the receiveMessage overload for its type, so the licence
        // model is updated and notified just as it would be for a broadcast.
        if (message.getLicense() != null) {
            receiveMessage(message.getLicense());
        }
    }

    public void receiveMessage(AlertListMessage message) {
        // Nothing is read from the message: the alerts model's observers are only told to refresh.
        app.getAlertsListModel().notifyUpdate();
    }

    public void receiveMessage(RestoreJobsResponseMessage message) {
        // The job list is replaced whole by the service's answer before observers are told.
        app.getRestoreJobQueueModel().setJobs(message.getJobs());
        app.getRestoreJobQueueModel().notifyUpdate();
    }
}
