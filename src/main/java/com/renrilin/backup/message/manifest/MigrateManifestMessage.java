package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.messaging.message.Message;

/**
 * Asks the archive's side to migrate the archive to the current version.
 */
public class MigrateManifestMessage extends Message implements IBackupSourceMessage {

    private static final long serialVersionUID = 1702042402509305812L;

    public MigrateManifestMessage() {
    }
}
