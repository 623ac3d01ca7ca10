/*
 * Event telling that a backup between the given source and target began; the type alone tells it
 * apart.
 */
package com.ixlatra.service.ui.message;

/**
 * A backup started.
 */
public class BackupStartedMessage extends BackupEntityEventMessage {

    private static final long serialVersionUID = -3639176308950853197L;

    public BackupStartedMessage() {
    }

    public BackupStartedMessage(long sourceId, long targetId, boolean backupTarget) {
        super(sourceId, targetId, backupTarget);
    }
}
