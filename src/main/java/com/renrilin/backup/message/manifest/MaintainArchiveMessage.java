package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.messaging.message.Message;

/**
 * Asks the archive's side to maintain the archive (retention, compaction); required forces it now.
 */
public class MaintainArchiveMessage extends Message implements IBackupSourceMessage {

    private static final long serialVersionUID = 7670630917935149121L;

    private boolean required;

    public MaintainArchiveMessage() {
    }

    public MaintainArchiveMessage(boolean required) {
        this.required = required;
    }

    public boolean isRequired() {
        return required;
    }
}
