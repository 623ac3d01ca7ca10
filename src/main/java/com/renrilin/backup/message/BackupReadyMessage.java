package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.messaging.message.Message;

/**
 * The archive is ready for backups; the code is the not-ready state it left, null if none.
 */
public class BackupReadyMessage extends Message implements IBackupTargetMessage {

    private static final long serialVersionUID = -8078047469166451691L;

    private BackupNotReadyCode notReadyCode;

    public BackupReadyMessage() {
    }

    public BackupReadyMessage(BackupNotReadyCode notReadyCode) {
        this.notReadyCode = notReadyCode;
    }

    public BackupNotReadyCode getNotReadyCode() {
        return notReadyCode;
    }
}
