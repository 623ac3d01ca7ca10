/*
 * Event telling that a backup between the given source and target finished; all its state lives in
 * BackupEntityEventMessage.
 */
package com.ixlatra.service.ui.message;

/**
 * A backup completed.
 */
public class BackupCompletedMessage extends BackupEntityEventMessage {

    private static final long serialVersionUID = 7508700689452338375L;

    public BackupCompletedMessage() {
    }

    public BackupCompletedMessage(long sourceId, long targetId, boolean backupTarget) {
        super(sourceId, targetId, backupTarget);
    }
}
