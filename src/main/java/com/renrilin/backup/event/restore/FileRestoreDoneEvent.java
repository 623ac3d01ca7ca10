/*
 * Immutable event naming the one file version that was restored and, through the base event, the
 * entity it belongs to; it mirrors FileRestoreFailedEvent field for field, and toString prints
 * both values.
 */
package com.renrilin.backup.event.restore;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.IFileVersion;

/**
 * A file version was restored.
 */
public class FileRestoreDoneEvent extends ABackupEntityEvent {

    private final IFileVersion fileVersion;

    public FileRestoreDoneEvent(BackupEntity backupEntity, IFileVersion fileVersion) {
        super(backupEntity);
        this.fileVersion = fileVersion;
    }

    public IFileVersion getFileVersion() {
        return fileVersion;
    }

    @Override
    public String toString() {
        return "FileRestoreDoneEvent[" + getBackupEntity() + ", fileVersion=" + fileVersion + "]";
    }
}
