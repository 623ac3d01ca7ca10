/*
 * Carries the BackupStopCode that ended a backup run early, sent from the backup computer's side
 * to the archive's side.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.messaging.message.Message;

/**
 * The backup run stopped before completing, with the reason.
 */
public class BackupStoppedMessage extends Message implements IBackupSourceMessage {

    private static final long serialVersionUID = 5353609985721082890L;

    private BackupStopCode stopReasonCode;

    /**
     * Leaves stopReasonCode null, so a receiver reading getStopReasonCode gets null and no reason.
     */
    public BackupStoppedMessage() {
    }

    public BackupStoppedMessage(BackupStopCode stopReasonCode) {
        this.stopReasonCode = stopReasonCode;
    }

    public BackupStopCode getStopReasonCode() {
        return stopReasonCode;
    }
}
