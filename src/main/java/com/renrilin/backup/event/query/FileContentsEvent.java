/*
 * Immutable reply to a query for what a backed-up file or folder holds: the requesting
 * BackupQueryData and the FileContents found, with the entity kept by the base event. The getters
 * return the stored references as passed, so the query can be used to match the answer to its
 * request; toString prints all three for logs.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * The answer to a query for what a backed-up file or folder holds.
 */
public class FileContentsEvent extends ABackupEntityEvent {

    private final BackupQueryData backupQueryData;

    private final FileContents fileContents;

    public FileContentsEvent(BackupEntity backupEntity, BackupQueryData backupQueryData, FileContents fileContents) {
        super(backupEntity);
        this.backupQueryData = backupQueryData;
        this.fileContents = fileContents;
    }

    public BackupQueryData getBackupQueryData() {
        return backupQueryData;
    }

    public FileContents getFileContents() {
        return fileContents;
    }

    @Override
    public String toString() {
        return "FileContentsEvent[" + getBackupEntity() + ", backupQueryData=" + backupQueryData
            + ", fileContents=" + fileContents + "]";
    }
}
