package com.renrilin.backup.save;

import com.renrilin.backup.manifest.CompactStats;

import java.io.Serializable;

/**
 * The figures of one backup (a source to a target) that are shown and reported.
 */
public class BackupStats implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long sourceId;

    private final long targetId;

    private final boolean backupTarget;

    private int numFilesBackedUp;

    private long lastBackupTimestamp;

    private long nextBackupTimestamp = -1;

    private long manifestSize;

    private long remoteManifestSize;

    private long dataSize;

    private int numFilesScanned;

    private long numBytesScanned;

    private int numRemainingFilesToBackup;

    private long numRemainingSourceBytes;

    private CompactStats compactStats;

    public BackupStats(long sourceId, long targetId, boolean backupTarget) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.backupTarget = backupTarget;
    }

    /** Back to the figures of a new backup. */
    public synchronized void reset() {
        numFilesBackedUp = 0;
        lastBackupTimestamp = 0;
        nextBackupTimestamp = -1;
        manifestSize = 0;
        remoteManifestSize = 0;
        dataSize = 0;
        numFilesScanned = 0;
        numBytesScanned = 0;
        numRemainingFilesToBackup = 0;
        numRemainingSourceBytes = 0;
        compactStats = null;
    }

    public synchronized void setNumFilesBackedUp(int numFilesBackedUp) {
        this.numFilesBackedUp = numFilesBackedUp;
    }

    public synchronized void setLastBackupTimestamp(long lastBackupTimestamp) {
        this.lastBackupTimestamp = lastBackupTimestamp;
    }

    public synchronized void setNextBackupTimestamp(long nextBackupTimestamp) {
        this.nextBackupTimestamp = nextBackupTimestamp;
    }

    public synchronized void setManifestSize(long manifestSize) {
        this.manifestSize = manifestSize;
    }

    public synchronized void setRemoteManifestSize(long remoteManifestSize) {
        this.remoteManifestSize = remoteManifestSize;
    }

    public synchronized void setDataSize(long dataSize) {
        this.dataSize = dataSize;
    }

    public synchronized void setNumFilesScanned(int numFilesScanned) {
        this.numFilesScanned = numFilesScanned;
    }

    public synchronized void setNumBytesScanned(long numBytesScanned) {
        this.numBytesScanned = numBytesScanned;
    }

    public synchronized void setNumRemainingFilesToBackup(int numRemainingFilesToBackup) {
        this.numRemainingFilesToBackup = numRemainingFilesToBackup;
    }

    public synchronized void setNumRemainingSourceBytes(long numRemainingSourceBytes) {
        this.numRemainingSourceBytes = numRemainingSourceBytes;
    }

    public synchronized void setCompactStats(CompactStats compactStats) {
        this.compactStats = compactStats;
    }

    @Override
    public synchronized String toString() {
        return "BackupStats[" + sourceId + ">" + targetId + (backupTarget ? " BT" : " BS") + ", numFilesBackedUp="
            + numFilesBackedUp + ", lastBackupTimestamp=" + lastBackupTimestamp + ", nextBackupTimestamp="
            + nextBackupTimestamp + ", manifestSize=" + manifestSize + ", remoteManifestSize=" + remoteManifestSize
            + ", dataSize=" + dataSize + ", numFilesScanned=" + numFilesScanned + ", numBytesScanned="
            + numBytesScanned + ", numRemainingFilesToBackup=" + numRemainingFilesToBackup
            + ", numRemainingSourceBytes=" + numRemainingSourceBytes + ", compactStats=" + compactStats + "]";
    }
}
