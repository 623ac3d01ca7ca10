/*
 * Ties one backed-up IFileVersion to its backup entity; the event carries a single version, not a
 * batch.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.IFileVersion;

/**
 * A file version was backed up.
 */
public class FileBackupDoneEvent extends ABackupEntityEvent {

    private final IFileVersion fileVersion;

    public FileBackupDoneEvent(BackupEntity backupEntity, IFileVersion fileVersion) {
        super(backupEntity);
        this.fileVersion = fileVersion;
    }

    public IFileVersion getFileVersion() {
        return fileVersion;
    }

    @Override
    public String toString() {
        // The version appears through its own toString, after the entity.
        return "FileBackupDoneEvent[" + getBackupEntity() + ", fileVersion=" + fileVersion + "]";
    }
}
