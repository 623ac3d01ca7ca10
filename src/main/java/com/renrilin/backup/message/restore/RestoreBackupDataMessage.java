/*
 * Wraps one BackupData block of the file version being restored, holding and returning it by
 * reference, unchanged.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.messaging.message.Message;

/**
 * A block of the file version being restored, as stored.
 */
public class RestoreBackupDataMessage extends Message implements IBackupTargetMessage {

    private static final long serialVersionUID = -6671920719133764280L;

    private BackupData backupData;

    /**
     * Leaves the block null.
     */
    public RestoreBackupDataMessage() {
    }

    public RestoreBackupDataMessage(BackupData backupData) {
        this.backupData = backupData;
    }

    public BackupData getBackupData() {
        return backupData;
    }
}
