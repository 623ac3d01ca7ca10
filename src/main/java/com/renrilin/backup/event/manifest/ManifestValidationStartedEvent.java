package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * Validation of the target's manifest against the archive started.
 */
public class ManifestValidationStartedEvent extends ABackupEntityEvent {

    public ManifestValidationStartedEvent(BackupEntity backupEntity) {
        super(backupEntity);
    }
}
