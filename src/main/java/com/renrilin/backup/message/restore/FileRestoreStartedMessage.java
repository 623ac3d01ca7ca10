/*
 * Announces one file version of a restore before its data arrives. It gives the version, the id of
 * the handler that stored it, the number of RestoreBackupDataMessage blocks that follow and the
 * RestoreMetadata bytes that handler reads. The receiver gets the whole setup of the file from
 * this one message.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.messaging.message.Message;

/**
 * A file version to restore follows: the handler that stored it, its number of blocks (each then comes in a
 * RestoreBackupDataMessage) and its metadata.
 */
public class FileRestoreStartedMessage extends Message implements IBackupTargetMessage {

    private static final long serialVersionUID = 7269617199992346805L;

    private SecureFileVersion fileVersion;

    /**
     * Kept as a short, the same type the constructor takes and the getter returns; it picks the
     * handler that reads the blocks and metadata.
     */
    private short handlerId;

    /**
     * The count of block messages that follow for this version; zero means none follow.
     */
    private int numBlocks;

    private RestoreMetadata restoreMetadata;

    public FileRestoreStartedMessage() {
    }

    public FileRestoreStartedMessage(SecureFileVersion fileVersion, short handlerId, int numBlocks,
        RestoreMetadata restoreMetadata) {
        this.fileVersion = fileVersion;
        this.handlerId = handlerId;
        this.numBlocks = numBlocks;
        this.restoreMetadata = restoreMetadata;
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

    public RestoreMetadata getRestoreMetadata() {
        return restoreMetadata;
    }
}
