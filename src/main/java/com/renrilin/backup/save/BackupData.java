package com.renrilin.backup.save;

import java.io.Serializable;

/**
 * One block of a file's backup as it travels between a target and its source, both ways: the
 * block number in the archive and the block's stored bytes (compressed and encrypted). Sent
 * without bytes, it names a block the archive already holds, so equal content is stored once.
 */
public class BackupData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long blockNumber;

    private final byte[] backupBytes;

    /**
     * @param backupBytes null when the archive already holds the block
     */
    public BackupData(long blockNumber, byte[] backupBytes) {
        this.blockNumber = blockNumber;
        this.backupBytes = backupBytes;
    }

    public long getBlockNumber() {
        return blockNumber;
    }

    /** @return the stored bytes, null when the archive already holds the block */
    public byte[] getBackupBytes() {
        return backupBytes;
    }

    /** @return the number of stored bytes carried, 0 for a block the archive already holds */
    public int getLength() {
        return backupBytes != null ? backupBytes.length : 0;
    }

    @Override
    public String toString() {
        return "BackupData[blockNumber=" + blockNumber + ", " + (backupBytes != null ? backupBytes.length + " bytes"
            : "held") + "]";
    }
}
