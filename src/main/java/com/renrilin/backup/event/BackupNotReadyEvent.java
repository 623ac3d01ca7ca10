/*
 * Holds, in final fields, a backup entity and the reason it is not ready; listeners read the
 * entity from ABackupEntityEvent and the reason from getNotReadyCode.
 */
package com.renrilin.backup.event;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupNotReadyCode;

/**
 * The backup (source to target) is not ready for backups, with the reason.
 */
public class BackupNotReadyEvent extends ABackupEntityEvent {

    private final BackupNotReadyCode notReadyCode;

    public BackupNotReadyEvent(BackupEntity backupEntity, BackupNotReadyCode notReadyCode) {
        super(backupEntity);
        this.notReadyCode = notReadyCode;
    }

    public BackupNotReadyCode getNotReadyCode() {
        return notReadyCode;
    }

    @Override
    public String toString() {
        // Puts the entity first and then the code, so log lines read like the other entity events.
        return "BackupNotReadyEvent[" + getBackupEntity() + ", notReadyCode=" + notReadyCode + "]";
    }
}
