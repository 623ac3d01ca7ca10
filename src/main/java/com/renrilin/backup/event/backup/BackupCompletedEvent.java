package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

import java.io.File;
import java.util.Collection;

/**
 * A backup to the target completed: nothing is left to do.
 */
public class BackupCompletedEvent extends ABackupEntityEvent {

    private final Collection<File> retries;

    public BackupCompletedEvent(BackupEntity backupEntity, Collection<File> retries) {
        super(backupEntity);
        this.retries = retries;
    }

    /** @return the files left to try again */
    public Collection<File> getRetries() {
        return retries;
    }

    @Override
    public String toString() {
        return "BackupCompletedEvent[" + getBackupEntity() + ", retries=" + retries + "]";
    }
}
