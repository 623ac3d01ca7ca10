package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * The target's manifest could not be made to agree with the archive.
 */
public class ManifestValidationFailedEvent extends ABackupEntityEvent {

    public ManifestValidationFailedEvent(BackupEntity backupEntity) {
        super(backupEntity);
    }
}
