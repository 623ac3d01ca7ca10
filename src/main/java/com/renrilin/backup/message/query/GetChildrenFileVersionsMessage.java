package com.renrilin.backup.message.query;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.messaging.message.Message;

/**
 * Asks the archive for the versions of the files in a folder. Answered with ChildrenFileVersionsResultMessage.
 */
public class GetChildrenFileVersionsMessage extends Message implements IBackupSourceMessage {

    private static final long serialVersionUID = 4430520672437650556L;

    private BackupQueryData backupQueryData;

    public GetChildrenFileVersionsMessage() {
    }

    public GetChildrenFileVersionsMessage(BackupQueryData backupQueryData) {
        this.backupQueryData = backupQueryData;
    }

    public BackupQueryData getBackupQueryData() {
        return backupQueryData;
    }
}
