/*
 * Reports a change in an archive's maintenance for a backup entity; the same stats type also feeds
 * CacheMaintenanceEvent, which covers a target's block cache upkeep.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;

/**
 * The state of the archive's maintenance changed.
 */
public class ArchiveMaintenanceEvent extends ABackupEntityEvent {

    private final ArchiveMaintenanceStats stats;

    public ArchiveMaintenanceEvent(BackupEntity backupEntity, ArchiveMaintenanceStats stats) {
        super(backupEntity);
        this.stats = stats;
    }

    /** @return the state, null when maintenance was cancelled */
    public ArchiveMaintenanceStats getStats() {
        return stats;
    }

    @Override
    public String toString() {
        // A null stats value prints as stats=null, so cancel events still log without an
        // exception.
        return "ArchiveMaintenanceEvent[" + getBackupEntity() + ", stats=" + stats + "]";
    }
}
