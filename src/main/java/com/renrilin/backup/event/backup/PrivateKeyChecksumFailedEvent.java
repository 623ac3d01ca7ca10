/*
 * Flags a failed private-key check for a backup and names the archive by its manifest path; unlike
 * PrivateKeyChangedEvent, it carries no match flag.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * A private key did not match the key checksum kept with the archive.
 */
public class PrivateKeyChecksumFailedEvent extends ABackupEntityEvent {

    private final String manifestPath;

    public PrivateKeyChecksumFailedEvent(BackupEntity backupEntity, String manifestPath) {
        super(backupEntity);
        this.manifestPath = manifestPath;
    }

    public String getManifestPath() {
        return manifestPath;
    }

    @Override
    public String toString() {
        // Both the entity and the path go into the text for logs.
        return "PrivateKeyChecksumFailedEvent[" + getBackupEntity() + ", manifestPath=" + manifestPath + "]";
    }
}
