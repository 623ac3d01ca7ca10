package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.io.path.FileId;
import com.renrilin.messaging.message.Message;

/**
 * A file is no longer selected for backup: remove it from the archive.
 */
public class RemovedFileMessage extends Message implements IBackupSourceMessage {

    private static final long serialVersionUID = -2036833718126263761L;

    private FileId fileId;

    public RemovedFileMessage() {
    }

    public RemovedFileMessage(FileId fileId) {
        this.fileId = fileId;
    }

    public FileId getFileId() {
        return fileId;
    }
}
