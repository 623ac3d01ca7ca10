package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * The scan of the backup paths should stop.
 */
public class StopScanEvent extends ABackupEntityEvent {

    public StopScanEvent(BackupEntity backupEntity) {
        super(backupEntity);
    }
}
