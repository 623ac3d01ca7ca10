/*
 * Pairs a backup entity with the path of its newly created manifest folder, kept as a plain String
 * rather than a File.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * The folder of the backup's manifest was created.
 */
public class ManifestCreatedEvent extends ABackupEntityEvent {

    private final String manifestPath;

    public ManifestCreatedEvent(BackupEntity backupEntity, String manifestPath) {
        super(backupEntity);
        this.manifestPath = manifestPath;
    }

    public String getManifestPath() {
        return manifestPath;
    }

    @Override
    public String toString() {
        // String concatenation prints a null path as the text null instead of throwing.
        return "ManifestCreatedEvent[" + getBackupEntity() + ", manifestPath=" + manifestPath + "]";
    }
}
