package com.ixlatra.service.backup;

import com.ixlatra.common.util.CPRule;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupStats;

import java.io.Serializable;

/**
 * What the service is doing as a whole, for the UI: the activity flags, the backup shown (with
 * its next backup time), the scan, the last backup and the overall backup status.
 * <p>
 * Activity flags: 1 backing up, 2 receiving a backup, 4 schedule running, 8 restoring from a
 * destination, 16 scanning, 32 validating, 64 authorized.
 */
public class BackupStatsSummary implements Serializable {

    private static final long serialVersionUID = 2360005748751306043L;

    private int activities;

    private long resumeSystemTime;

    private boolean systemBusy;

    private ScanStats scanStats;

    private BackupStats backupStats;

    private long nextBackupTime = -1;

    private long lastBackupTime;

    private long restoringFromComputer;

    private long receivingComputer;

    private CPRule.BackupStatus backupStatus;

    public void addActivities(int flags) {
        activities |= flags;
    }

    /**
     * @return true if all of the flags are set
     */
    public boolean isActivities(int flags) {
        return (activities & flags) == flags;
    }

    public long getResumeSystemTime() {
        return resumeSystemTime;
    }

    public void setResumeSystemTime(long resumeSystemTime) {
        this.resumeSystemTime = resumeSystemTime;
    }

    public boolean isSystemBusy() {
        return systemBusy;
    }

    public void setSystemBusy(boolean systemBusy) {
        this.systemBusy = systemBusy;
    }

    public ScanStats getScanStats() {
        return scanStats;
    }

    public void setScanStats(ScanStats scanStats) {
        this.scanStats = scanStats;
    }

    public BackupStats getBackupStats() {
        return backupStats;
    }

    /**
     * @return the time of the next backup of the stats shown, or -1 if none is due
     */
    public long getNextBackupTime() {
        return nextBackupTime;
    }

    /**
     * Shows these stats, with the next backup time the licence gives them.
     */
    public void setBackupStats(BackupStats backupStats, ILicense license) {
        this.backupStats = backupStats;
        this.nextBackupTime = CPRule.getNextBackup(backupStats, license);
    }

    public long getLastBackupTime() {
        return lastBackupTime;
    }

    public void setLastBackupTime(long lastBackupTime) {
        this.lastBackupTime = lastBackupTime;
    }

    public long getRestoringFromComputer() {
        return restoringFromComputer;
    }

    public void setRestoringFromComputer(long restoringFromComputer) {
        this.restoringFromComputer = restoringFromComputer;
    }

    public long getReceivingComputer() {
        return receivingComputer;
    }

    public void setReceivingComputer(long receivingComputer) {
        this.receivingComputer = receivingComputer;
    }

    public CPRule.BackupStatus getBackupStatus() {
        return backupStatus;
    }

    public void setBackupStatus(CPRule.BackupStatus backupStatus) {
        this.backupStatus = backupStatus;
    }

    @Override
    public String toString() {
        return "BackupStatsSummary[activities=" + activities + ", systemBusy=" + systemBusy + ", resumeSystemTime=" + resumeSystemTime + ", nextBackupTime="
            + nextBackupTime + ", lastBackupTime=" + lastBackupTime + ", backupStatus=" + backupStatus + ", restoringFromComputer=" + restoringFromComputer
            + ", receivingComputer=" + receivingComputer + "]";
    }
}
