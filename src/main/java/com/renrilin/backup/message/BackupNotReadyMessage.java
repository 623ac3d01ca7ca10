/*
 * Tells the target side that an archive is not ready for backups, and why; the receiver hands the
 * code to the target's backupNotReady.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.messaging.message.Message;

/**
 * The archive is not ready for backups, with the reason.
 */
public class BackupNotReadyMessage extends Message implements IBackupTargetMessage {

    private static final long serialVersionUID = -6318945013938948981L;

    private BackupNotReadyCode notReadyCode;

    /**
     * Leaves the code null.
     */
    public BackupNotReadyMessage() {
    }

    public BackupNotReadyMessage(BackupNotReadyCode notReadyCode) {
        this.notReadyCode = notReadyCode;
    }

    public BackupNotReadyCode getNotReadyCode() {
        return notReadyCode;
    }
}
