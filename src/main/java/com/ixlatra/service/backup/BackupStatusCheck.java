package com.ixlatra.service.backup;

import com.ixlatra.common.alert.BackupSevereAlert;
import com.ixlatra.common.alert.BackupWarningAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.CPService;
import com.ixlatra.service.peer.PeerController;
import com.renrilin.watcher.ISystemCheck;

import java.util.logging.Logger;

/**
 * Runs every 15 minutes, and at once when backups start or the alert settings change. Works out
 * the backup status (SAFE, WARNING, SEVERE: how long since the last backup) and keeps it in the
 * config; a new WARNING or SEVERE status is sent to the authority as an alert (which e-mails or
 * tweets as set), again on each check until sent. A SAFE status has nothing to send.
 */
public class BackupStatusCheck implements ISystemCheck {

    private static final Logger log = Logger.getLogger(BackupStatusCheck.class.getName());

    private final BackupController backup;

    private final CPService app;

    public BackupStatusCheck(BackupController backup, CPService app) {
        this.backup = backup;
        this.app = app;
    }

    public long getDelay() {
        return 900000L; // 15 minutes
    }

    public synchronized boolean performCheck() {
        final ServiceBackupConfig config = app.getConfig().serviceBackup;
        final CPRule.BackupStatus status = backup.determineCurrentBackupStatus();
        final CPRule.BackupStatus previous = config.backupStatus.get();
        if (status != previous) {
            log.info("BackupStatus changed from " + previous + " to " + status);
            config.backupStatus.set(status);
            config.backupStatusSent.setValue(Boolean.FALSE);
            app.getConfig().save();
        }
        if (!config.backupStatusSent.getValue().booleanValue()) {
            final IAlert alert;
            if (status == CPRule.BackupStatus.WARNING) {
                alert = new BackupWarningAlert();
            } else if (status == CPRule.BackupStatus.SEVERE) {
                alert = new BackupSevereAlert();
            } else {
                alert = null;
            }
            final PeerController pc = app.getPeer();
            final boolean sent = alert == null || (pc != null && pc.sendCPCAlert(alert));
            if (sent) {
                config.backupStatusSent.setValue(Boolean.TRUE);
                app.getConfig().save();
            }
        }
        return true;
    }
}
