/*
 * Sends one BackupQueryData from the backup computer's side to the archive's side. The
 * AllVersionsResultMessage that answers it carries a BackupQueryData back beside the versions.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.messaging.message.Message;

/**
 * Asks the archive for all the versions of a file. Answered with AllVersionsResultMessage.
 */
public class GetAllVersionsMessage extends Message implements IBackupSourceMessage {

    private static final long serialVersionUID = -9138634049097975439L;

    private BackupQueryData backupQueryData;

    /**
     * Leaves backupQueryData null, so getBackupQueryData returns null.
     */
    public GetAllVersionsMessage() {
    }

    public GetAllVersionsMessage(BackupQueryData backupQueryData) {
        this.backupQueryData = backupQueryData;
    }

    public BackupQueryData getBackupQueryData() {
        return backupQueryData;
    }
}
