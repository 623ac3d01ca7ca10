package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.messaging.message.Message;

/**
 * The backup run completed: nothing is left to do.
 */
public class BackupCompletedMessage extends Message implements IBackupSourceMessage {

    private static final long serialVersionUID = -957478481741240706L;

    public BackupCompletedMessage() {
    }
}
