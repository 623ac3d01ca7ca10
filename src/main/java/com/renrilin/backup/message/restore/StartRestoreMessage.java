package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.messaging.message.Message;

/**
 * Asks the archive's side to send back the files of a restore job.
 */
public class StartRestoreMessage extends Message implements IBackupSourceMessage {

    private static final long serialVersionUID = 1636208972301382524L;

    private SecureRestoreJob job;

    public StartRestoreMessage() {
    }

    public StartRestoreMessage(SecureRestoreJob job) {
        this.job = job;
    }

    public SecureRestoreJob getJob() {
        return job;
    }
}
