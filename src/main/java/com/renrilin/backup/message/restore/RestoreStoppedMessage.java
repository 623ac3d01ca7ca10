package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.messaging.message.Message;

/**
 * The archive's side stopped sending the restore: completed or not, after an error or not, for the job handed out
 * at the session timestamp.
 */
public class RestoreStoppedMessage extends Message implements IBackupTargetMessage {

    private static final long serialVersionUID = 7190037206850681860L;

    private boolean completed;

    private boolean error;

    private long sessionTimestamp;

    public RestoreStoppedMessage() {
    }

    public RestoreStoppedMessage(boolean completed, boolean error, long sessionTimestamp) {
        this.completed = completed;
        this.error = error;
        this.sessionTimestamp = sessionTimestamp;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isError() {
        return error;
    }

    public long getSessionTimestamp() {
        return sessionTimestamp;
    }
}
