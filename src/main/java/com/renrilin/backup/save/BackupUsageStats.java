package com.renrilin.backup.save;

import java.io.Serializable;

/**
 * What a source reports to its target (and the authority) about one backup: the size of its
 * selection as last scanned, what remains to back up and whether it backed up recently.
 */
public class BackupUsageStats implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long sourceId;

    private final long targetId;

    private final long timestamp;

    private final int numFilesScanned;

    private final long numBytesScanned;

    private final int numRemainingFiles;

    private final long numRemainingBytes;

    private final long lastBackupTimestamp;

    private final boolean backupActivity;

    /**
     * @param backupActivity true when the report stands for backup activity (a backup ran or there
     *                       was nothing left to do)
     */
    public BackupUsageStats(long sourceId, long targetId, int numFilesScanned, long numBytesScanned,
        int numRemainingFiles, long numRemainingBytes, long lastBackupTimestamp, boolean backupActivity) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.timestamp = System.currentTimeMillis();
        this.numFilesScanned = numFilesScanned;
        this.numBytesScanned = numBytesScanned;
        this.numRemainingFiles = numRemainingFiles;
        this.numRemainingBytes = numRemainingBytes;
        this.lastBackupTimestamp = lastBackupTimestamp;
        this.backupActivity = backupActivity;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    /** @return when the report was made */
    public long getTimestamp() {
        return timestamp;
    }

    public int getNumFilesScanned() {
        return numFilesScanned;
    }

    public long getNumBytesScanned() {
        return numBytesScanned;
    }

    public int getNumRemainingFiles() {
        return numRemainingFiles;
    }

    public long getNumRemainingBytes() {
        return numRemainingBytes;
    }

    public long getLastBackupTimestamp() {
        return lastBackupTimestamp;
    }

    @Override
    public String toString() {
        return "BackupUsageStats[" + sourceId + ">" + targetId + ", timestamp=" + timestamp + ", numFilesScanned="
            + numFilesScanned + ", numBytesScanned=" + numBytesScanned + ", numRemainingFiles=" + numRemainingFiles
            + ", numRemainingBytes=" + numRemainingBytes + ", lastBackupTimestamp=" + lastBackupTimestamp
            + ", backupActivity=" + backupActivity + "]";
    }
}
