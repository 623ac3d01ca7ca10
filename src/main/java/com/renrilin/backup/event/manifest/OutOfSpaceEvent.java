package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.OutOfSpaceStats;

/**
 * The archive ran out of space, or has space again.
 */
public class OutOfSpaceEvent extends ABackupEntityEvent {

    private final OutOfSpaceStats outOfSpaceStats;

    public OutOfSpaceEvent(BackupEntity backupEntity, OutOfSpaceStats outOfSpaceStats) {
        super(backupEntity);
        this.outOfSpaceStats = outOfSpaceStats;
    }

    /** @return the figures, null when there is space again */
    public OutOfSpaceStats getOutOfSpaceStats() {
        return outOfSpaceStats;
    }

    @Override
    public String toString() {
        return "OutOfSpaceEvent[" + getBackupEntity() + ", outOfSpaceStats=" + outOfSpaceStats + "]";
    }
}
