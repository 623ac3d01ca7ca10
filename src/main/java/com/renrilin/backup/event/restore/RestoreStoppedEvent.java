/*
 * Immutable event for the end of a restore, whether completed or not: it carries the RestoreStats
 * gathered and the RestoreJob that ran, plus the entity in the base event. Both references are
 * stored and returned as passed; toString prints entity, stats and job for logs.
 */
package com.renrilin.backup.event.restore;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;

/**
 * A restore stopped, completed or not (see the job).
 */
public class RestoreStoppedEvent extends ABackupEntityEvent {

    private final RestoreStats restoreStats;

    private final RestoreJob restoreJob;

    public RestoreStoppedEvent(BackupEntity backupEntity, RestoreStats restoreStats, RestoreJob restoreJob) {
        super(backupEntity);
        this.restoreStats = restoreStats;
        this.restoreJob = restoreJob;
    }

    public RestoreStats getRestoreStats() {
        return restoreStats;
    }

    public RestoreJob getRestoreJob() {
        return restoreJob;
    }

    @Override
    public String toString() {
        return "RestoreStoppedEvent[" + getBackupEntity() + ", restoreStats=" + restoreStats + ", restoreJob="
            + restoreJob + "]";
    }
}
