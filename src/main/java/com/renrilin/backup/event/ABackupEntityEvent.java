package com.renrilin.backup.event;

import com.renrilin.backup.BackupEntity;

/**
 * An event of one backup: a {@link BackupEntity} (a source to a target).
 */
public abstract class ABackupEntityEvent implements IBackupEvent {

    private final BackupEntity backupEntity;

    protected ABackupEntityEvent(BackupEntity backupEntity) {
        this.backupEntity = backupEntity;
    }

    public BackupEntity getBackupEntity() {
        return backupEntity;
    }
}
