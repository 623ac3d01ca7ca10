/*
 * Immutable reply to a query for every version of a file: it pairs the BackupQueryData that asked
 * with the VersionSet found, and the base event holds the entity. Returning the query alongside
 * the set lets a receiver match the reply to its request; toString prints entity, query and set.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * The answer to a query for all the versions of a file.
 */
public class AllVersionsEvent extends ABackupEntityEvent {

    private final BackupQueryData backupQueryData;

    private final VersionSet versionSet;

    public AllVersionsEvent(BackupEntity backupEntity, BackupQueryData backupQueryData, VersionSet versionSet) {
        super(backupEntity);
        this.backupQueryData = backupQueryData;
        this.versionSet = versionSet;
    }

    public BackupQueryData getBackupQueryData() {
        return backupQueryData;
    }

    public VersionSet getVersionSet() {
        return versionSet;
    }

    @Override
    public String toString() {
        return "AllVersionsEvent[" + getBackupEntity() + ", backupQueryData=" + backupQueryData + ", versionSet="
            + versionSet + "]";
    }
}
