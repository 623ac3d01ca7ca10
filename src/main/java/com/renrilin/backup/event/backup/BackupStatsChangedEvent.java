/*
 * Carries nothing but the entity: the event names which backup's stats changed, not what the new
 * stats are.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * The backup's stats changed.
 */
public class BackupStatsChangedEvent extends ABackupEntityEvent {

    public BackupStatsChangedEvent(BackupEntity backupEntity) {
        super(backupEntity);
    }
}
