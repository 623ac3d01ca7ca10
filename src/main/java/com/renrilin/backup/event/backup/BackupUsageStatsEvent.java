package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.save.BackupUsageStats;

/**
 * Usage stats were sent to the target; they may go on to the authority as well.
 */
public class BackupUsageStatsEvent extends ABackupEntityEvent {

    private final BackupUsageStats backupUsageStats;

    private final boolean sendToAuthority;

    public BackupUsageStatsEvent(BackupEntity backupEntity, BackupUsageStats backupUsageStats,
        boolean sendToAuthority) {
        super(backupEntity);
        this.backupUsageStats = backupUsageStats;
        this.sendToAuthority = sendToAuthority;
    }

    public BackupUsageStats getBackupUsageStats() {
        return backupUsageStats;
    }

    /** @return true if the stats should also go to the authority */
    public boolean isSendToAuthority() {
        return sendToAuthority;
    }

    @Override
    public String toString() {
        return "BackupUsageStatsEvent[" + getBackupEntity() + ", backupUsageStats=" + backupUsageStats
            + ", sendToAuthority=" + sendToAuthority + "]";
    }
}
