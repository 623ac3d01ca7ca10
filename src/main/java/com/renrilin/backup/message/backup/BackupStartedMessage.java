/*
 * A marker message with no fields; its type alone tells the archive's side that a backup run
 * began.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.messaging.message.Message;

/**
 * A backup run to the archive started.
 */
public class BackupStartedMessage extends Message implements IBackupSourceMessage {

    private static final long serialVersionUID = 8735922991884290084L;

    public BackupStartedMessage() {
    }
}
