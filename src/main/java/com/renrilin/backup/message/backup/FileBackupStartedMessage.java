package com.renrilin.backup.message.backup;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.messaging.message.Message;

/**
 * A file version to store follows: the handler that made its blocks and their number (each then comes in a
 * BackupDataMessage, then FileBackupDoneMessage).
 */
public class FileBackupStartedMessage extends Message implements IBackupSourceMessage {

    private static final long serialVersionUID = 4852337690646428046L;

    private SecureFileVersion fileVersion;

    private short handlerId;

    private int numBlocks;

    public FileBackupStartedMessage() {
    }

    public FileBackupStartedMessage(SecureFileVersion fileVersion, short handlerId, int numBlocks) {
        this.fileVersion = fileVersion;
        this.handlerId = handlerId;
        this.numBlocks = numBlocks;
    }

    public SecureFileVersion getFileVersion() {
        return fileVersion;
    }

    public short getHandlerId() {
        return handlerId;
    }

    public int getNumBlocks() {
        return numBlocks;
    }
}
