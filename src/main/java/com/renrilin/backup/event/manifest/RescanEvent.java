package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * The backup paths should be scanned again, e.g. after the target's manifest was replaced or
 * cleared; after an error the scan is an error rescan.
 */
public class RescanEvent extends ABackupEntityEvent {

    private final boolean error;

    public RescanEvent(BackupEntity backupEntity) {
        this(backupEntity, false);
    }

    /**
     * @param error true when an error is the reason for the rescan
     */
    public RescanEvent(BackupEntity backupEntity, boolean error) {
        super(backupEntity);
        this.error = error;
    }

    public boolean isError() {
        return error;
    }

    @Override
    public String toString() {
        return "RescanEvent[" + getBackupEntity() + ", error=" + error + "]";
    }
}
