package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.messaging.message.Message;

/**
 * A block of the file version being stored, or the number of a block the archive already holds.
 */
public class BackupDataMessage extends Message implements IBackupSourceMessage {

    private static final long serialVersionUID = -8221775175206177203L;

    private BackupData backupData;

    public BackupDataMessage() {
    }

    public BackupDataMessage(BackupData backupData) {
        this.backupData = backupData;
    }

    public BackupData getBackupData() {
        return backupData;
    }
}
