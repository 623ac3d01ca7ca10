package com.ixlatra.service.backup;

import com.renrilin.backup.BackupSource;
import com.renrilin.watcher.ISystemCheck;

import java.util.logging.Logger;

/**
 * Runs hourly, and on the "backup.entityCheck" command. Brings the backup entities in line with
 * the social network again (the sources and targets it calls for exist, with their paths and
 * space, and no others), and lets each backup source close the archive files it no longer uses.
 */
public class BackupEntityCheck implements ISystemCheck {

    private static final Logger log = Logger.getLogger(BackupEntityCheck.class.getName());

    private final BackupController backup;

    public BackupEntityCheck(BackupController backup) {
        this.backup = backup;
    }

    public long getDelay() {
        return 3600000L; // 1 hour
    }

    public boolean performCheck() {
        if (!backup.isSetUp()) {
            log.fine("Backup entity check skipped, not set up.");
            return true;
        }
        log.fine("Backup entity check.");
        backup.modelChanged(backup.getApp().getModel().getSocial());
        for (BackupSource source : backup.getBackupSources()) {
            source.performPeriodicCheck();
        }
        return true;
    }
}
