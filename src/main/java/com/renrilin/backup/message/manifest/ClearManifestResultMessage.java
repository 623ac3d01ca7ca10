/*
 * Carries the archive's side's yes or no answer to a clear request back to the backup computer's
 * side.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.messaging.message.Message;

/**
 * The answer to ClearManifestMessage: whether the archive was cleared.
 */
public class ClearManifestResultMessage extends Message implements IBackupTargetMessage {

    private static final long serialVersionUID = -6993586251163082461L;

    private boolean ok;

    /**
     * Leaves ok false, so a message built this way reports that the archive was not cleared.
     */
    public ClearManifestResultMessage() {
    }

    public ClearManifestResultMessage(boolean ok) {
        this.ok = ok;
    }

    public boolean isOk() {
        return ok;
    }
}
