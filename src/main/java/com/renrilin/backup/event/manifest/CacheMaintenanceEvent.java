package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;

/**
 * The state of the upkeep of a target's block cache changed.
 */
public class CacheMaintenanceEvent extends ABackupEntityEvent {

    private final ArchiveMaintenanceStats stats;

    public CacheMaintenanceEvent(BackupEntity backupEntity, ArchiveMaintenanceStats stats) {
        super(backupEntity);
        this.stats = stats;
    }

    /** @return the state, null when the upkeep was cancelled */
    public ArchiveMaintenanceStats getStats() {
        return stats;
    }

    @Override
    public String toString() {
        return "CacheMaintenanceEvent[" + getBackupEntity() + ", stats=" + stats + "]";
    }
}
