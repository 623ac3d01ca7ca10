package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.BackupFile;

/**
 * A file could not be backed up now and is to be tried again later.
 */
public class FileBackupRetryEvent extends ABackupEntityEvent {

    private final BackupFile backupFile;

    public FileBackupRetryEvent(BackupEntity backupEntity, BackupFile backupFile) {
        super(backupEntity);
        this.backupFile = backupFile;
    }

    public BackupFile getBackupFile() {
        return backupFile;
    }

    @Override
    public String toString() {
        return "FileBackupRetryEvent[" + getBackupEntity() + ", backupFile=" + backupFile + "]";
    }
}
