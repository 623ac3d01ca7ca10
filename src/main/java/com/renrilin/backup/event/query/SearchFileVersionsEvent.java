/*
 * Immutable reply to a search of backed-up files by name, shaped like the browse reply: the
 * BackupQueryData of the search and a SecureFileVersionSet of the matching versions, with the
 * entity held by the base event. Both are stored and returned as passed; carrying the query lets a
 * receiver tell which search the results answer, and toString prints all three.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * The answer to a search of the backed-up files by name.
 */
public class SearchFileVersionsEvent extends ABackupEntityEvent {

    private final BackupQueryData backupQueryData;

    private final SecureFileVersionSet fileVersionSet;

    public SearchFileVersionsEvent(BackupEntity backupEntity, BackupQueryData backupQueryData,
        SecureFileVersionSet fileVersionSet) {
        super(backupEntity);
        this.backupQueryData = backupQueryData;
        this.fileVersionSet = fileVersionSet;
    }

    public BackupQueryData getBackupQueryData() {
        return backupQueryData;
    }

    public SecureFileVersionSet getFileVersionSet() {
        return fileVersionSet;
    }

    @Override
    public String toString() {
        return "SearchFileVersionsEvent[" + getBackupEntity() + ", backupQueryData=" + backupQueryData
            + ", fileVersionSet=" + fileVersionSet + "]";
    }
}
