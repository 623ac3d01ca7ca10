package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.messaging.message.Message;

/**
 * Asks the archive's side to stop sending the restore.
 */
public class StopRestoreMessage extends Message implements IBackupSourceMessage {

    private static final long serialVersionUID = -5867343446629840878L;

    public StopRestoreMessage() {
    }
}
