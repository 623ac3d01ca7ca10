/*
 * Event telling that a backup between the given source and target halted; it adds nothing to
 * BackupEntityEventMessage.
 */
package com.ixlatra.service.ui.message;

/**
 * A backup stopped.
 */
public class BackupStoppedMessage extends BackupEntityEventMessage {

    private static final long serialVersionUID = -4283806630615811399L;

    public BackupStoppedMessage() {
    }

    public BackupStoppedMessage(long sourceId, long targetId, boolean backupTarget) {
        super(sourceId, targetId, backupTarget);
    }
}
