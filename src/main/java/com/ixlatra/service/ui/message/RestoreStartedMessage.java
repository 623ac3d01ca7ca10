/*
 * An event that a restore began; the source id, target id and flag all go unchanged to
 * BackupEntityEventMessage.
 */
package com.ixlatra.service.ui.message;

/**
 * A restore started.
 */
public class RestoreStartedMessage extends BackupEntityEventMessage {

    private static final long serialVersionUID = -8711660039173511772L;

    public RestoreStartedMessage() {
    }

    public RestoreStartedMessage(long sourceId, long targetId, boolean backupTarget) {
        super(sourceId, targetId, backupTarget);
    }
}
