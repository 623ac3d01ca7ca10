package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.messaging.message.Message;

/**
 * Asks the archive's side to clear the archive. Answered with ClearManifestResultMessage.
 */
public class ClearManifestMessage extends Message implements IBackupSourceMessage {

    private static final long serialVersionUID = 6635985175581541568L;

    public ClearManifestMessage() {
    }
}
