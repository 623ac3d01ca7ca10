package com.renrilin.backup.save;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.io.filewatcher.ScheduledFileQueue;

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

    private boolean scanning;

    private boolean validating;

    private boolean backingUp;

    private boolean selectedForBackup;

    private BackupNotReadyCode backupNotReadyCode;

    private OutOfSpaceStats outOfSpace;

    private long outOfSpaceTimestamp;

    private long resumeTime;

    private int numScheduledFiles;

    private long numScheduledBytes;

    private double completedRateInBytesPerSec;

    private long readDuration;

    private long deltaDuration;

    private long compressDuration;

    private long encryptDuration;

    private FileTodo analyzingFileTodo;

    private FileTodo sendingFileTodo;

    private SyncProgressStats syncProgressStats;

    private long nextScheduledTime;

    private long numTodoBytesDone;

    private double sendRateInBytesPerSec;

    private double receiveRateInBytesPerSec;

    private long estimatedFreeSpace = -1;

    private ArchiveMaintenanceStats archiveMaintenanceStats;

    private ArchiveMaintenanceStats cacheMaintenanceStats;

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

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    public boolean isBackupTarget() {
        return backupTarget;
    }

    public synchronized int getNumFilesBackedUp() {
        return numFilesBackedUp;
    }

    public synchronized long getLastBackupTimestamp() {
        return lastBackupTimestamp;
    }

    /** @return when the next backup is due, -1 for not known */
    public synchronized long getNextBackupTimestamp() {
        return nextBackupTimestamp;
    }

    public synchronized long getManifestSize() {
        return manifestSize;
    }

    public synchronized long getRemoteManifestSize() {
        return remoteManifestSize;
    }

    public synchronized int getNumFilesScanned() {
        return numFilesScanned;
    }

    public synchronized long getNumBytesScanned() {
        return numBytesScanned;
    }

    public synchronized int getNumRemainingFilesToBackup() {
        return numRemainingFilesToBackup;
    }

    public synchronized long getNumRemainingSourceBytes() {
        return numRemainingSourceBytes;
    }

    /** @return the remaining bytes less those of the file being backed up that are sent already */
    public synchronized long getNumRemainingSourceBytesAdjustedWithTodo() {
        long remaining = numRemainingSourceBytes - numTodoBytesDone;
        return remaining > 0 ? remaining : 0;
    }

    /** @param numTodoBytesDone bytes of the file being backed up that are sent already */
    public synchronized void setNumTodoBytesDone(long numTodoBytesDone) {
        this.numTodoBytesDone = numTodoBytesDone;
    }

    public synchronized boolean isScanning() {
        return scanning;
    }

    public synchronized void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    public synchronized boolean isValidating() {
        return validating;
    }

    public synchronized void setValidating(boolean validating) {
        this.validating = validating;
    }

    public synchronized boolean isBackingUp() {
        return backingUp;
    }

    public synchronized void setBackingUp(boolean backingUp) {
        this.backingUp = backingUp;
    }

    public synchronized boolean isSelectedForBackup() {
        return selectedForBackup;
    }

    public synchronized void setSelectedForBackup(boolean selectedForBackup) {
        this.selectedForBackup = selectedForBackup;
    }

    /** @return why the backup is not ready, null when ready */
    public synchronized BackupNotReadyCode getBackupNotReadyCode() {
        return backupNotReadyCode;
    }

    public synchronized void setBackupNotReadyCode(BackupNotReadyCode backupNotReadyCode) {
        this.backupNotReadyCode = backupNotReadyCode;
    }

    public synchronized boolean isOutOfSpace() {
        return outOfSpace != null;
    }

    public synchronized OutOfSpaceStats getOutOfSpace() {
        return outOfSpace;
    }

    /** @param outOfSpace null when no longer out of space */
    public synchronized void setOutOfSpace(OutOfSpaceStats outOfSpace) {
        this.outOfSpace = outOfSpace;
        this.outOfSpaceTimestamp = outOfSpace != null ? System.currentTimeMillis() : 0;
    }

    /** @return when it became out of space, 0 when it is not */
    public synchronized long getOutOfSpaceTimestamp() {
        return outOfSpaceTimestamp;
    }

    /** @param resumeTime when a paused backup resumes, 0 for not paused */
    public synchronized void setResumeTime(long resumeTime) {
        this.resumeTime = resumeTime;
    }

    public synchronized boolean isPaused() {
        return resumeTime > System.currentTimeMillis();
    }

    /** @return milliseconds until a paused backup resumes, 0 when not paused */
    public synchronized long getRemainingResumeInMillis() {
        long remaining = resumeTime - System.currentTimeMillis();
        return remaining > 0 ? remaining : 0;
    }

    /** Takes the counts of the files changed and waiting to be checked by the file watcher. */
    public synchronized void updateScheduleFileStats(ScheduledFileQueue.ScheduledFileStats schedStats) {
        if (schedStats != null) {
            numScheduledFiles = schedStats.getNumScheduledFiles();
            numScheduledBytes = schedStats.getNumScheduledBytes();
            nextScheduledTime = schedStats.getNextScheduledTime();
        }
    }

    public synchronized int getNumScheduledFiles() {
        return numScheduledFiles;
    }

    public synchronized long getNumScheduledBytes() {
        return numScheduledBytes;
    }

    /** @return when the scheduled files are next checked, 0 for not known */
    public synchronized long getNextScheduledTime() {
        return nextScheduledTime;
    }

    public synchronized void setSendRateInBytesPerSec(double sendRateInBytesPerSec) {
        this.sendRateInBytesPerSec = sendRateInBytesPerSec;
    }

    public synchronized double getSendRateInBytesPerSec() {
        return sendRateInBytesPerSec;
    }

    /** @return source bytes backed up per second in the current run */
    public synchronized double getCompletedRateInBytesPerSec() {
        return completedRateInBytesPerSec;
    }

    public synchronized void setCompletedRateInBytesPerSec(double completedRateInBytesPerSec) {
        this.completedRateInBytesPerSec = completedRateInBytesPerSec;
    }

    /**
     * @param includeTodo true to leave out what is sent already of the file being backed up
     * @return seconds until the remaining bytes are sent at the completed rate, -1 while no rate is known
     */
    public synchronized double getEstimatedTimeRemainingToSend(boolean includeTodo) {
        if (completedRateInBytesPerSec <= 0) {
            return -1;
        }
        long remaining = includeTodo ? getNumRemainingSourceBytesAdjustedWithTodo() : numRemainingSourceBytes;
        return remaining / completedRateInBytesPerSec;
    }

    /** Time spent reading files in the current run, ms. */
    public synchronized long getReadDuration() {
        return readDuration;
    }

    /** Time spent finding the blocks the destination holds already (checksums and lookups), ms. */
    public synchronized long getDeltaDuration() {
        return deltaDuration;
    }

    public synchronized long getCompressDuration() {
        return compressDuration;
    }

    public synchronized long getEncryptDuration() {
        return encryptDuration;
    }

    /** Adds to the time spent per stage of the current run, ms. */
    public synchronized void addDurations(long read, long delta, long compress, long encrypt) {
        readDuration += read;
        deltaDuration += delta;
        compressDuration += compress;
        encryptDuration += encrypt;
    }

    /** A new run: its durations and rate start from zero. */
    public synchronized void resetRunStats() {
        readDuration = 0;
        deltaDuration = 0;
        compressDuration = 0;
        encryptDuration = 0;
        completedRateInBytesPerSec = 0;
    }

    /** @return the file being read for its checksum now, null if none */
    public synchronized FileTodo getAnalyzingFileTodo() {
        return analyzingFileTodo;
    }

    public synchronized void setAnalyzingFileTodo(FileTodo analyzingFileTodo) {
        this.analyzingFileTodo = analyzingFileTodo;
    }

    /** @return the file being sent now, null if none */
    public synchronized FileTodo getSendingFileTodo() {
        return sendingFileTodo;
    }

    public synchronized void setSendingFileTodo(FileTodo sendingFileTodo) {
        this.sendingFileTodo = sendingFileTodo;
    }

    /** @return how far the validation's sync has got, null while not syncing */
    public synchronized SyncProgressStats getSyncProgressStats() {
        return syncProgressStats;
    }

    public synchronized void setSyncProgressStats(SyncProgressStats syncProgressStats) {
        this.syncProgressStats = syncProgressStats;
    }

    /** How far a validation's sync has got: through the file manifest (files) or the blocks. */
    public static class SyncProgressStats implements Serializable {

        private static final long serialVersionUID = 1L;

        private final boolean files;

        private final int percent;

        public SyncProgressStats(boolean files, int percent) {
            this.files = files;
            this.percent = percent;
        }

        public boolean isFiles() {
            return files;
        }

        public int getPercent() {
            return percent;
        }

        @Override
        public String toString() {
            return "SyncProgressStats[" + (files ? "files" : "blocks") + " " + percent + "%]";
        }
    }

    public synchronized void setReceiveRateInBytesPerSec(double receiveRateInBytesPerSec) {
        this.receiveRateInBytesPerSec = receiveRateInBytesPerSec;
    }

    /** @param estimatedFreeSpace bytes, -1 for not known */
    public synchronized void setEstimatedFreeSpace(long estimatedFreeSpace) {
        this.estimatedFreeSpace = estimatedFreeSpace;
    }

    public synchronized ArchiveMaintenanceStats getArchiveMaintenanceStats() {
        return archiveMaintenanceStats;
    }

    public synchronized void setArchiveMaintenanceStats(ArchiveMaintenanceStats archiveMaintenanceStats) {
        this.archiveMaintenanceStats = archiveMaintenanceStats;
    }

    public synchronized ArchiveMaintenanceStats getCacheMaintenanceStats() {
        return cacheMaintenanceStats;
    }

    public synchronized void setCacheMaintenanceStats(ArchiveMaintenanceStats cacheMaintenanceStats) {
        this.cacheMaintenanceStats = cacheMaintenanceStats;
    }

    /**
     * @param backupActivity true when the report stands for backup activity
     */
    public synchronized BackupUsageStats getBackupUsageStats(boolean backupActivity) {
        return new BackupUsageStats(sourceId, targetId, numFilesScanned, numBytesScanned, numRemainingFilesToBackup,
            numRemainingSourceBytes, lastBackupTimestamp, backupActivity);
    }

    /** @return the progress figures, for the logs */
    public synchronized String toProgressString() {
        return "files=" + numFilesBackedUp + ", remaining=" + numRemainingFilesToBackup + " files/"
            + numRemainingSourceBytes + " bytes, scanned=" + numFilesScanned + " files/" + numBytesScanned
            + " bytes, send=" + (long) sendRateInBytesPerSec + " B/s, rcv=" + (long) receiveRateInBytesPerSec
            + " B/s" + (backingUp ? ", BACKING UP" : "") + (validating ? ", VALIDATING" : "")
            + (scanning ? ", SCANNING" : "") + (outOfSpace != null ? ", OUT OF SPACE" : "")
            + (backupNotReadyCode != null ? ", notReady=" + backupNotReadyCode : "");
    }

    @Override
    public synchronized String toString() {
        return "BackupStats[" + sourceId + ">" + targetId + (backupTarget ? " BT" : " BS") + ", numFilesBackedUp="
            + numFilesBackedUp + ", lastBackupTimestamp=" + lastBackupTimestamp + ", nextBackupTimestamp="
            + nextBackupTimestamp + ", manifestSize=" + manifestSize + ", remoteManifestSize=" + remoteManifestSize
            + ", dataSize=" + dataSize + ", numFilesScanned=" + numFilesScanned + ", numBytesScanned="
            + numBytesScanned + ", numRemainingFilesToBackup=" + numRemainingFilesToBackup
            + ", numRemainingSourceBytes=" + numRemainingSourceBytes + ", compactStats=" + compactStats
            + ", scanning=" + scanning + ", validating=" + validating + ", backingUp=" + backingUp
            + ", selectedForBackup=" + selectedForBackup + ", backupNotReadyCode=" + backupNotReadyCode
            + ", outOfSpace=" + outOfSpace + ", resumeTime=" + resumeTime + ", numScheduledFiles=" + numScheduledFiles
            + ", estimatedFreeSpace=" + estimatedFreeSpace + "]";
    }
}
