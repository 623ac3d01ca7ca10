/*
 * Wraps the latest BackupStats of one destination guid behind getters that work before any stats
 * have arrived. An empty model gives false, null or 0, except getNextBackupTimestamp and
 * getEstimatedTimeRemainingToSend, which give -1. BackupStatsCollection.update sets the stats and
 * then calls notifyUpdate, so observers read the new snapshot through these getters.
 */
package com.ixlatra.desktop.model;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.FileTodo;

/**
 * The backup stats of one destination (its guid), as the service last sent them; empty before.
 * Compared by identity: each destination has one model.
 */
public class BackupStatsModel extends Model {

    /**
     * Fixed at construction. BackupStatsCollection keeps one model per guid, which is what makes
     * comparing by identity work.
     */
    private final long guid;

    /**
     * volatile so a snapshot set on one thread is seen by readers on another without locking. The
     * stats are replaced whole, never edited here.
     */
    private volatile BackupStats stats;

    public BackupStatsModel(long guid) {
        this.guid = guid;
    }

    public long getGuid() {
        return guid;
    }

    /**
     * Observers are not told here; the caller calls notifyUpdate afterwards, as
     * BackupStatsCollection.update does. Passing null returns every getter to its empty default.
     */
    public void setStats(BackupStats stats) {
        this.stats = stats;
    }

    public BackupStats getStats() {
        return stats;
    }

    public boolean isEmpty() {
        return stats == null;
    }

    public boolean isSelectedForBackup() {
        return stats != null && stats.isSelectedForBackup();
    }

    public boolean isPaused() {
        return stats != null && stats.isPaused();
    }

    public boolean isValidating() {
        return stats != null && stats.isValidating();
    }

    public boolean isScanning() {
        return stats != null && stats.isScanning();
    }

    public boolean isBackingUp() {
        return stats != null && stats.isBackingUp();
    }

    /**
     * Ready unless the destination reported why not.
     */
    public boolean isBackupReady() {
        // An empty model has no code, so it counts as ready.
        return getBackupNotReadyCode() == null;
    }

    public BackupNotReadyCode getBackupNotReadyCode() {
        return stats == null ? null : stats.getBackupNotReadyCode();
    }

    public boolean isOutOfSpace() {
        return stats != null && stats.isOutOfSpace();
    }

    public OutOfSpaceStats getOutOfSpace() {
        return stats == null ? null : stats.getOutOfSpace();
    }

    public ArchiveMaintenanceStats getArchiveMaintenanceStats() {
        return stats == null ? null : stats.getArchiveMaintenanceStats();
    }

    public ArchiveMaintenanceStats getCacheMaintenanceStats() {
        return stats == null ? null : stats.getCacheMaintenanceStats();
    }

    public boolean isMaintaining() {
        // The result is false both when there are no stats and when the stats carry no archive
        // maintenance stats.
        ArchiveMaintenanceStats s = getArchiveMaintenanceStats();
        return s != null && s.isRunning();
    }

    public boolean isMaintainingCache() {
        // Same rule as isMaintaining, applied to the cache maintenance stats.
        ArchiveMaintenanceStats s = getCacheMaintenanceStats();
        return s != null && s.isRunning();
    }

    public int getNumFilesScanned() {
        return stats == null ? 0 : stats.getNumFilesScanned();
    }

    public int getNumRemainingFilesToBackup() {
        return stats == null ? 0 : stats.getNumRemainingFilesToBackup();
    }

    public long getNumRemainingSourceBytes() {
        return stats == null ? 0 : stats.getNumRemainingSourceBytes();
    }

    public long getNumRemainingSourceBytesAdjustedWithTodo() {
        return stats == null ? 0 : stats.getNumRemainingSourceBytesAdjustedWithTodo();
    }

    public int getNumScheduledFiles() {
        return stats == null ? 0 : stats.getNumScheduledFiles();
    }

    public long getLastBackupTimestamp() {
        return stats == null ? 0 : stats.getLastBackupTimestamp();
    }

    public long getNextBackupTimestamp() {
        // Empty gives -1 here, unlike the 0 of getLastBackupTimestamp and getNextScheduledTime.
        return stats == null ? -1 : stats.getNextBackupTimestamp();
    }

    public long getNextScheduledTime() {
        return stats == null ? 0 : stats.getNextScheduledTime();
    }

    public long getNumScheduledBytes() {
        return stats == null ? 0 : stats.getNumScheduledBytes();
    }

    /**
     * Whole bytes per second.
     */
    public long getSendRateInBytesPerSec() {
        // Rounded to the nearest whole number, halves up: a rate of 1023.5 gives 1024, and 1023.4
        // gives 1023.
        return stats == null ? 0 : Math.round(stats.getSendRateInBytesPerSec());
    }

    /**
     * Whole bytes per second.
     */
    public long getCompletedRateInBytesPerSec() {
        return stats == null ? 0 : Math.round(stats.getCompletedRateInBytesPerSec());
    }

    /**
     * @return seconds, -1 while not known
     */
    public double getEstimatedTimeRemainingToSend(boolean includeTodo) {
        // includeTodo is passed straight through to the stats.
        return stats == null ? -1 : stats.getEstimatedTimeRemainingToSend(includeTodo);
    }

    /**
     * This and the three duration getters below it give 0 when there are no stats.
     */
    public long getReadDuration() {
        return stats == null ? 0 : stats.getReadDuration();
    }

    public long getDeltaDuration() {
        return stats == null ? 0 : stats.getDeltaDuration();
    }

    public long getCompressDuration() {
        return stats == null ? 0 : stats.getCompressDuration();
    }

    public long getEncryptDuration() {
        return stats == null ? 0 : stats.getEncryptDuration();
    }

    /**
     * This and the getters below it give null when empty, so callers must check before using the
     * result.
     */
    public FileTodo getSendingFileTodo() {
        return stats == null ? null : stats.getSendingFileTodo();
    }

    public FileTodo getAnalyzingFileTodo() {
        return stats == null ? null : stats.getAnalyzingFileTodo();
    }

    public BackupStats.SyncProgressStats getSyncProgressStats() {
        return stats == null ? null : stats.getSyncProgressStats();
    }
}
