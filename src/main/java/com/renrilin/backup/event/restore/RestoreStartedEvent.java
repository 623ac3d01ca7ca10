/*
 * Immutable event marking the start of a restore: it holds the RestoreJob being run and, through
 * the base event, the entity; the job reference is stored and returned as passed, and toString
 * prints both.
 */
package com.renrilin.backup.event.restore;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.restore.RestoreJob;

/**
 * A restore started.
 */
public class RestoreStartedEvent extends ABackupEntityEvent {

    private final RestoreJob restoreJob;

    public RestoreStartedEvent(BackupEntity backupEntity, RestoreJob restoreJob) {
        super(backupEntity);
        this.restoreJob = restoreJob;
    }

    public RestoreJob getRestoreJob() {
        return restoreJob;
    }

    @Override
    public String toString() {
        return "RestoreStartedEvent[" + getBackupEntity() + ", restoreJob=" + restoreJob + "]";
    }
}
