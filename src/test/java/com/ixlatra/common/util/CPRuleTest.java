/*
 * Exercises three CPRule helpers. The first gives a computer's backup status against warning and
 * severe limits in minutes. The second gives the completed share of a backup from scan and backup
 * statistics. The third decides whether a time of day lies inside a run window.
 */
package com.ixlatra.common.util;

import com.ixlatra.common.Computer;
import com.ixlatra.common.config.RunWindow;
import com.ixlatra.common.license.CPLicense;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.os.file.FileStat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CPRuleTest {

    @TempDir
    File tmp;

    @Test
    void backupStatusWarnsThenTurnsSevereForADisconnectedTargetBehind() {
        CPLicense lic = CPLicense.createFree("test");
        // Differs from the computer built further down only in its last argument, and that
        // argument alone turns the same statistics from SEVERE into SAFE.
        Computer away = new Computer(2, "away", 7, false, false, true, false, true, false);
        BackupStats stats = new BackupStats(1, 2, true);
        stats.setNumFilesScanned(10);
        stats.setNumRemainingFilesToBackup(3);
        long now = System.currentTimeMillis();

        // 90 minutes ago lies between the 60 and 120 minute limits, giving WARNING. 180 minutes is
        // past 120, giving SEVERE.
        stats.setLastBackupTimestamp(now - 90 * 60000L);
        assertEquals(CPRule.BackupStatus.WARNING, CPRule.getComputerBackupStatus(away, stats, lic, 60, 120, false));
        stats.setLastBackupTimestamp(now - 180 * 60000L);
        assertEquals(CPRule.BackupStatus.SEVERE, CPRule.getComputerBackupStatus(away, stats, lic, 60, 120, false));
        Computer connected = new Computer(2, "near", 7, false, false, true, false, true, true);
        assertEquals(CPRule.BackupStatus.SAFE, CPRule.getComputerBackupStatus(connected, stats, lic, 60, 120, false));
        // without backup permission it is no target, so nothing to warn of
        assertEquals(CPRule.BackupStatus.SAFE,
                CPRule.getComputerBackupStatus(away, stats, new CPLicense("admin.backup.restore"), 60, 120, false));
    }

    @Test
    void completedRatioFollowsTheRemainingBytes() throws Exception {
        File f = new File(tmp, "f");
        Files.write(f.toPath(), new byte[1000]);
        // The ScanStats file lives in the temporary folder and counts the single 1000-byte file.
        // With 250 bytes remaining, the ratio is 1 - 250/1000 = 0.75.
        ScanStats ss = ScanStats.getInstance(new File(tmp, "cpss").getPath());
        ss.incrementStats(FileStat.getFileStat(f), false);
        BackupStats stats = new BackupStats(1, 2, true);
        stats.setNumFilesScanned(1);
        stats.setNumFilesBackedUp(1);
        stats.setNumRemainingFilesToBackup(1);
        stats.setNumRemainingSourceBytes(250);

        assertEquals(0.75d, CPRule.getBackupCompletedRatio(ss, stats, false), 1e-9);
        // With the scanning argument true, the result is 0 whatever the counts say.
        assertEquals(0.0d, CPRule.getBackupCompletedRatio(ss, stats, true), 1e-9, "scanning");
        stats.setNumRemainingFilesToBackup(0);
        stats.setNumRemainingSourceBytes(0);
        // With no files and no bytes left, the ratio reaches its top value of 1.
        assertEquals(1.0d, CPRule.getBackupCompletedRatio(ss, stats, false), 1e-9, "complete");
    }

    @Test
    void scanTimeIsCheckedAgainstTheRunWindow() {
        // The window 22:00 to 06:00 crosses midnight, so 03:00 falls inside it and 12:00 falls
        // outside.
        RunWindow night = new RunWindow(false, "22:00", "06:00");
        assertTrue(CPRule.isScanTimeWithinBackupSchedule(night, "03:00"));
        assertFalse(CPRule.isScanTimeWithinBackupSchedule(night, "12:00"));
        assertFalse(CPRule.isScanTimeWithinBackupSchedule(night, "noon"), "unparseable");
        // With the first constructor argument true, the same window admits noon as well.
        assertTrue(CPRule.isScanTimeWithinBackupSchedule(new RunWindow(true, "22:00", "06:00"), "12:00"));
    }
}
