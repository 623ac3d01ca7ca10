package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.messaging.message.Message;

/**
 * Asks the archive's side whether it is ready for backups, telling it the not-ready code this side holds (null when
 * ready); it answers with BackupReadyMessage or BackupNotReadyMessage.
 */
public class BackupReadyCheckMessage extends Message implements IBackupSourceMessage {

    private static final long serialVersionUID = -2625254675967132147L;

    private BackupNotReadyCode notReadyCode;

    public BackupReadyCheckMessage() {
    }

    public BackupReadyCheckMessage(BackupNotReadyCode notReadyCode) {
        this.notReadyCode = notReadyCode;
    }

    public BackupNotReadyCode getNotReadyCode() {
        return notReadyCode;
    }
}
