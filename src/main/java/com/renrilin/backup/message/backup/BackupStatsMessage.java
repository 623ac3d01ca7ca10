/*
 * Wraps one BackupStats so the archive's side can send it to the backup computer's side as an
 * IBackupTargetMessage.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.messaging.message.Message;

/**
 * The archive's side's stats of the backup (e.g. the archive's size).
 */
public class BackupStatsMessage extends Message implements IBackupTargetMessage {

    private static final long serialVersionUID = -7827067012787263956L;

    private BackupStats backupStats;

    /**
     * Leaves backupStats null, so getBackupStats returns null for a message built this way.
     */
    public BackupStatsMessage() {
    }

    /**
     * Stores the given reference as is, with no copy here; a null argument is kept.
     */
    public BackupStatsMessage(BackupStats backupStats) {
        this.backupStats = backupStats;
    }

    public BackupStats getBackupStats() {
        return backupStats;
    }
}
