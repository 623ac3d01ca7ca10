package com.renrilin.backup.event;

import com.renrilin.backup.BackupEntity;

/**
 * The backup (source to target) became ready for backups.
 */
public class BackupReadyEvent extends ABackupEntityEvent {

    public BackupReadyEvent(BackupEntity backupEntity) {
        super(backupEntity);
    }
}
