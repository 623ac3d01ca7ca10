/*
 * Keeps the last scan stats the service sent and a scanning flag derived from them. The progress
 * getters pass both, with a destination's backup stats, to CPRule.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.util.CPRule;
import com.renrilin.backup.path.ScanStats;

/**
 * The stats of this computer's last file scan, as the service last sent them (null before), and
 * the backup progress they give with a destination's backup stats.
 */
public class ScanStatsModel extends Model {

    /**
     * Volatile because it is written from the messaging thread and read from the display thread.
     */
    private volatile ScanStats scanStats;

    private volatile boolean scanning;

    public void setScanStats(ScanStats scanStats) {
        this.scanStats = scanStats;
        // Each new set of stats resets the flag; null stats count as not scanning. setScanning can
        // change the flag until the next stats arrive.
        this.scanning = scanStats != null && scanStats.isScanning();
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    public ScanStats getScanStats() {
        return scanStats;
    }

    public boolean isScanning() {
        return scanning;
    }

    public int getTotalFiles() {
        // Copied to a local, so the null check and the read use the same object even if new stats
        // arrive in between.
        ScanStats ss = scanStats;
        return ss == null ? 0 : ss.getTotalFiles();
    }

    public long getTotalSize() {
        return CPRule.getBackupTotalSize(scanStats, scanning);
    }

    public long getLastCompletedScanDate() {
        ScanStats ss = scanStats;
        return ss == null ? 0 : ss.getLastCompletedScanDate();
    }

    public double getCompletedRatio(BackupStatsModel backupStats) {
        // backupStats must not be null, since its stats are read here.
        return CPRule.getBackupCompletedRatio(scanStats, backupStats.getStats(), scanning);
    }

    public long getCompletedSize(BackupStatsModel backupStats) {
        return CPRule.getBackupCompletedSize(scanStats, backupStats.getStats(), scanning);
    }

    public long getCompletedFiles(BackupStatsModel backupStats) {
        return CPRule.getBackupCompletedFiles(scanStats, backupStats.getStats(), scanning);
    }

    public long getRemainingFilesToBackup(BackupStatsModel backupStats, boolean includeScheduled) {
        // Unlike the other progress getters, this one passes includeScheduled to CPRule instead of
        // the scanning flag.
        return CPRule.getRemainingFilesToBackup(scanStats, backupStats.getStats(), includeScheduled);
    }
}
