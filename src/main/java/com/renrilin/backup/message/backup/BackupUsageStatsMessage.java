package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.messaging.message.Message;

/**
 * The backup computer's usage stats for the archive (also sent on to the authority).
 */
public class BackupUsageStatsMessage extends Message implements IBackupSourceMessage {

    private static final long serialVersionUID = -3094350934583425241L;

    private BackupUsageStats backupUsageStats;

    public BackupUsageStatsMessage() {
    }

    public BackupUsageStatsMessage(BackupUsageStats backupUsageStats) {
        this.backupUsageStats = backupUsageStats;
    }

    public BackupUsageStats getBackupUsageStats() {
        return backupUsageStats;
    }
}
