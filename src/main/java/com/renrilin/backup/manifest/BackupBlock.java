package com.renrilin.backup.manifest;

/**
 * What a block archive records of one block.
 */
public class BackupBlock {

    private final long blockNumber;

    private final int backupLength;

    private final boolean removed;

    public BackupBlock(long blockNumber, int backupLength, boolean removed) {
        this.blockNumber = blockNumber;
        this.backupLength = backupLength;
        this.removed = removed;
    }

    /** @return the number of bytes the block takes in the archive */
    public int getBackupLength() {
        return backupLength;
    }

    /** A removed block keeps its number, but its data no longer counts as stored. */
    public boolean isRemoved() {
        return removed;
    }

    @Override
    public String toString() {
        return "BackupBlock[" + blockNumber + ", backupLength=" + backupLength + (removed ? ", REMOVED" : "") + "]";
    }
}
