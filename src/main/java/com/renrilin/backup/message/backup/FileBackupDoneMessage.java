package com.renrilin.backup.message.backup;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.messaging.message.Message;

/**
 * All blocks of the file version were sent: store the version. Answered with FileBackupResultMessage.
 */
public class FileBackupDoneMessage extends Message implements IBackupSourceMessage {

    private static final long serialVersionUID = -1238457282494766872L;

    private SecureFileVersion fileVersion;

    public FileBackupDoneMessage() {
    }

    public FileBackupDoneMessage(SecureFileVersion fileVersion) {
        this.fileVersion = fileVersion;
    }

    public SecureFileVersion getFileVersion() {
        return fileVersion;
    }
}
