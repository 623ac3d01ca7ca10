/*
 * Immutable event naming the file version whose restore failed and, through the base event, its
 * entity; it holds no reason or problem code, only the version, and toString prints both values.
 */
package com.renrilin.backup.event.restore;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.IFileVersion;

/**
 * A file version could not be restored.
 */
public class FileRestoreFailedEvent extends ABackupEntityEvent {

    private final IFileVersion fileVersion;

    public FileRestoreFailedEvent(BackupEntity backupEntity, IFileVersion fileVersion) {
        super(backupEntity);
        this.fileVersion = fileVersion;
    }

    public IFileVersion getFileVersion() {
        return fileVersion;
    }

    @Override
    public String toString() {
        return "FileRestoreFailedEvent[" + getBackupEntity() + ", fileVersion=" + fileVersion + "]";
    }
}
