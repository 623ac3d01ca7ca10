/*
 * Carries one BackupQueryData, naming the source, target, file or folder and time, to the archive;
 * the getter returns that same object as given.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.messaging.message.Message;

/**
 * Asks the archive what a file or folder holds. Answered with FileContentsResultMessage.
 */
public class GetFileContentsMessage extends Message implements IBackupSourceMessage {

    private static final long serialVersionUID = -6625590513700857223L;

    private BackupQueryData backupQueryData;

    /**
     * Leaves the query null, so getBackupQueryData returns null.
     */
    public GetFileContentsMessage() {
    }

    public GetFileContentsMessage(BackupQueryData backupQueryData) {
        this.backupQueryData = backupQueryData;
    }

    public BackupQueryData getBackupQueryData() {
        return backupQueryData;
    }
}
