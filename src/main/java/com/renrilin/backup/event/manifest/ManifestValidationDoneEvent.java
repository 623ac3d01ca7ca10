/*
 * Marker event with no fields of its own; the entity, passed to the base event, is all it carries.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * Validation of the target's manifest ended.
 */
public class ManifestValidationDoneEvent extends ABackupEntityEvent {

    public ManifestValidationDoneEvent(BackupEntity backupEntity) {
        super(backupEntity);
    }
}
