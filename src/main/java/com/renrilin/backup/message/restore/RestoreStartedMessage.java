/*
 * Has no fields: the message type alone signals that sending of the restore began.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.messaging.message.Message;

/**
 * The archive's side started sending the restore.
 */
public class RestoreStartedMessage extends Message implements IBackupTargetMessage {

    private static final long serialVersionUID = 8898494871044270265L;

    public RestoreStartedMessage() {
    }
}
