package com.ixlatra.common.util;

import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.config.RunWindow;
import com.ixlatra.common.license.CPLicense;
import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.utils.Time;

import java.text.ParseException;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Static rules shared across the app for backup status, progress, targets, license state and
 * maintenance availability.
 */
public abstract class CPRule {

    private static final Logger log = Logger.getLogger(CPRule.class.getName());

    /** Maximum length for a computer name */
    public static final int COMPUTER_NAME_MAX_LENGTH = 30;
    /** Minimum number of version that must be kept */
    public static final int MIN_VERSIONS = 1;
    /** Maximum number of version that may be kept */
    public static final int MAX_VERSIONS = 99;
    /** Maximum bandwidth limit in Kbits */
    public static final int MAX_BANDWIDTH_LIMIT_IN_KBITS = 9999999;
    /** Minimum bytes per second we allow when bandwidth throttling backups. */
    private static final long MINIMUM_BYTES_PER_SEC_LOW = 1024 * 10; // 10K/sec
    /** Maximum password length, used to prevent dos attacks on password hashing */
    public static final int PASSWORD_MAX_LENGTH = 128;
    /** Minimum message buffer size allowed with backup */
    public static final int MIN_MSG_BUFFER_KB = 1;
    /** Maximum message buffer size allowed with backup */
    public static final int MAX_MSG_BUFFER_KB = 99999;

    public static enum BackupStatus {
        SEVERE, WARNING, SAFE;
    }

    public static enum CPCLicenseState {
        /** Active Paid license */
        ACTIVE_SUBSCRIPTION,
        /** Active Trial license */
        ACTIVE_FREE_TRIAL,
        /** Expired Paid license */
        EXPIRED_SUBSCRIPTION,
        /** Expired Trial license */
        EXPIRED_FREE_TRIAL;
    }

    /**
     * The rate is in bytes per second and must be at least 10240 (10K/sec), the lowest throttle
     * allowed.
     */
    public static boolean isRateValid(double rate) {
        return rate >= MINIMUM_BYTES_PER_SEC_LOW;
    }

    /**
     * Only version mismatches and authorization failures count as error disconnects; null and
     * every other code return false.
     */
    public static boolean isErrorDisconnectCode(IComputer.DisconnectedCode dcode) {
        if (dcode == null)
            return false;
        return (dcode.equals(IComputer.DisconnectedCode.NEW_VERSION)
                || dcode.equals(IComputer.DisconnectedCode.OLD_VERSION) || dcode
                .equals(IComputer.DisconnectedCode.NOT_AUTHORIZED));
    }

    // Replace by a method that takes the whole list and returns the
    // warning status given a target
    public static BackupStatus getComputerBackupStatus(Computer computer, BackupStats stats, ILicense license,
        int warningInMinutes, int severeInMinutes, boolean scanning) {

        // When stats is null, lastBackupTime is -1, and the later lastBackupTime >= 1 check keeps
        // that from reaching the thresholds.
        final boolean complete = isBackupComplete(stats, scanning, false);
        final boolean connected = computer != null ? computer.isConnected() : false;
        final boolean target = isTarget(computer, license);
        final boolean selectedForBackup = stats != null ? stats.isSelectedForBackup() : false;
        final long lastBackupTime = stats != null ? stats.getLastBackupTimestamp() : -1;
        // Whole minutes since the last backup, e.g. 5,400,000 ms ago gives 90.
        final int minutes = (int) ((Time.getNowInMillis() - lastBackupTime) / 60000L);

        // A warning is raised only for a disconnected, licensed target with a past backup that is
        // neither selected for backup nor complete. Every other case reports SAFE.
        if (computer != null && stats != null && scanning == false &&
            connected == false && selectedForBackup == false && target == true &&
            lastBackupTime >= 1 && complete == false) {
            // With warning 60 and severe 120, 90 minutes gives WARNING and 120 or more gives
            // SEVERE.
            if (minutes < warningInMinutes) {
                return BackupStatus.SAFE;
            } else if (minutes < severeInMinutes) {
                return BackupStatus.WARNING;
            } else {
                return BackupStatus.SEVERE;
            }
        }
        return BackupStatus.SAFE;
    }

    /**
     * Any backup needs admin.backup.any, and a hosted (isCpc) destination also needs
     * admin.backup.hosted. Null arguments give false.
     */
    public static boolean isTarget(Computer destination, ILicense license) {
        if (destination == null || destination.isTarget() == false || license == null) {
            return false;
        }
        final boolean noBackup = license.isAuthorized("admin.backup.any") == false;
        if (noBackup) {
            return false;
        }

        if (destination.isCpc()) {
            return license.isAuthorized("admin.backup.hosted");
        } else {
            return true;
        }
    }

    /**
     * Same license rules as isTarget, but the destination must pass isAvailableTarget instead of
     * isTarget.
     */
    public static boolean isAvailableTarget(Computer destination, ILicense license) {
        if (destination == null || destination.isAvailableTarget() == false || license == null) {
            return false;
        }
        final boolean noBackup = license.isAuthorized("admin.backup.any") == false;
        if (noBackup) {
            return false;
        }

        if (destination.isCpc()) {
            return license.isAuthorized("admin.backup.hosted");
        } else {
            return true;
        }
    }

    /**
     * A backup counts as started once any file has been backed up or while it is selected for
     * backup.
     */
    public static boolean hasBackupStarted(BackupStats stats) {
        if (stats == null) {
            // nothing to do
            return false;
        }
        // Stats will use the backup stats that have already been backed up for the total files in a single backup set.
        // There is some benefit to doing it this way to support Backup selection and dynamic updates to the source data set.
        final boolean filesBackedUp = stats.getNumFilesBackedUp() > 0 || stats.isSelectedForBackup();
        return filesBackedUp;
    }

    /**
     * Complete needs a finished scan with at least one file, a destination that is not scanning,
     * zero remaining files and a started backup. With includeScheduled, scheduled files also count
     * as remaining.
     */
    public static boolean isBackupComplete(BackupStats stats, boolean scanning, boolean includeScheduled) {
        if (stats == null || scanning == true) {
            // If stats are null or a scan is running, there is no way to know so we return false.
            return false;
        }
        int numFilesScanned = stats.getNumFilesScanned();
        if (numFilesScanned == 0) {
            // Check this so that we force the next backup with at least one file otherwise we raise an alert that says IncompleteBackup and 0% completion
            return false;
        }
        final boolean scanningDestination = stats.isScanning();
        if (scanningDestination == true) {
            // Check to see if the destination is scanning or not in a good state to proceed.
            return false;
        }
        int remainingFiles = stats.getNumRemainingFilesToBackup();
        if (includeScheduled) {
            remainingFiles += stats.getNumScheduledFiles();
        }
        final boolean backupStarted = hasBackupStarted(stats);
        final boolean completed = (remainingFiles == 0 && backupStarted == true);
        return completed;
    }

    /**
     * Total size is 0 while a scan runs, because the scan totals are still growing then.
     */
    public static long getBackupTotalSize(ScanStats ss, boolean scanning) {
        return (ss != null && !scanning ? ss.getTotalSize() : 0L);
    }

    /**
     * hasBackupStarted returns false for a null bs, so bs is only dereferenced once it is known to
     * be non-null.
     */
    public static long getBackupCompletedSize(ScanStats ss, BackupStats bs, boolean scanning) {
        long completed = 0L;
        final boolean scanningDestination = bs != null ? bs.isScanning() : false;
        final boolean backupStarted = hasBackupStarted(bs);
        if (ss != null && scanning == false && scanningDestination == false && backupStarted == true) {
            completed = ss.getTotalSize() - bs.getNumRemainingSourceBytesAdjustedWithTodo();
            // Remaining bytes can exceed the scanned total when the stats disagree, e.g. 1000
            // total and 1200 remaining, which is clamped to 0.
            if (completed < 0L) {
                completed = 0L;
            }
        }
        return completed;
    }

    /**
     * Same guards as getBackupCompletedSize, counting files instead of bytes.
     */
    public static long getBackupCompletedFiles(ScanStats ss, BackupStats bs, boolean scanning) {
        long completed = 0L;
        final boolean scanningDestination = bs != null ? bs.isScanning() : false;
        final boolean backupStarted = hasBackupStarted(bs);
        if (ss != null && scanning == false && scanningDestination == false && backupStarted == true) {
            completed = ss.getTotalFiles() - bs.getNumRemainingFilesToBackup();
            if (completed < 0L) {
                completed = 0L;
            }
        }
        return completed;
    }

    public static double getBackupCompletedRatio(ScanStats ss, BackupStats stats, boolean scanning) {
        if (scanning == true) {
            return 0.0d;
        }
        final boolean scanningDestination = stats != null ? stats.isScanning() : false;
        if (scanningDestination == true) {
            return 0.0d;
        }
        // Return a full ratio once complete, even if the sizes would give slightly less.
        if (isBackupComplete(stats, scanning, false) == true) {
            return 1.0d;
        }
        double totalSize = (double) getBackupTotalSize(ss, scanning);
        double completedSize = (double) getBackupCompletedSize(ss, stats, scanning);
        // Raising the total to the completed size keeps the ratio at or below 1.
        if (totalSize < completedSize) {
            totalSize = completedSize;
        }
        double result = totalSize > 0 ? completedSize / totalSize : 0d;
        // Any progress above zero shows at least 0.0001, e.g. 5 bytes of 1,000,000 (0.000005)
        // becomes 0.0001.
        if (result < 0.0001 && result > 0) {
            return 0.0001;
        }
        return result;
    }

    /**
     * A null license or a missing hosted license both map to EXPIRED_FREE_TRIAL. The asserts only
     * fire when assertions are enabled.
     */
    public static CPCLicenseState getCPCLicenseState(ILicense license) {
        if (license == null) {
            return CPCLicenseState.EXPIRED_FREE_TRIAL;
        }
        assert (license instanceof CPLicense) : "All licenses should be a CPLicense.";
        // With assertions disabled, a license that is not a CPLicense fails here with
        // ClassCastException.
        CPLicense topLicense = (CPLicense) license;
        ExpireLicense cpcLicense = topLicense.getCPCHostedLicense(false);
        if (cpcLicense != null) {
            // The reference id alone decides trial versus subscription, and isExpired decides
            // active versus expired.
            if ("B42_TRIAL".equals(cpcLicense.getReferenceId())) {
                if (cpcLicense.isExpired() == false) {
                    return CPCLicenseState.ACTIVE_FREE_TRIAL;
                } else {
                    return CPCLicenseState.EXPIRED_FREE_TRIAL;
                }
            } else {
                if (cpcLicense.isExpired() == false) {
                    return CPCLicenseState.ACTIVE_SUBSCRIPTION;
                } else {
                    return CPCLicenseState.EXPIRED_SUBSCRIPTION;
                }
            }
        }
        assert (false) : "Should always be a CPC subscription";
        return CPCLicenseState.EXPIRED_FREE_TRIAL;
    }

    /**
     * Returns the hosted license, or null when the license is null.
     */
    public static ExpireLicense getCPCLicense(ILicense license) {
        if (license == null) {
            return null;
        }
        assert (license instanceof CPLicense) : "All licenses should be a CPLicense.";
        CPLicense topLicense = (CPLicense) license;
        ExpireLicense cpcLicense = topLicense.getCPCHostedLicense(false);
        return cpcLicense;
    }

    // Using ScanStats and BackupStats to get the most information possible about the remaining number of files to backup.
    // These stats may provide different information depending on changes to the backup set since the stats were last generated, so their results are consolidated here.
    public static long getRemainingFilesToBackup(ScanStats ss, BackupStats stats, boolean includeScheduled) {
        // Without scan stats nothing is reported as remaining, even if backup stats exist.
        if (ss == null) {
            return 0L;
        }
        long remainingFiles = (stats != null ? stats.getNumRemainingFilesToBackup() : ss.getTotalFiles());
        // The cap applies before scheduled files are added, so with includeScheduled the result
        // can exceed the total. For example, 100 total, 120 remaining and 5 scheduled give 105.
        if (remainingFiles > ss.getTotalFiles()) {
            // avoid some discrepancies between stats being high
            remainingFiles = (long) ss.getTotalFiles();
        }
        if (includeScheduled && stats != null) {
            remainingFiles += stats.getNumScheduledFiles();
        }
        return remainingFiles;
    }

    /**
     * @return true if the given scan time (HH:mm) is within the specified RunWindow, false otherwise
     */
    public static boolean isScanTimeWithinBackupSchedule(RunWindow window, String scanTime) {
        // An always-run window matches any time, so scanTime is not parsed.
        if (window.isAlwaysRun()) {
            return true;
        }
        try {
            final DailyEvent windowDailyEvent = new DailyEvent(window.getStartTimeOfDay(), window.getEndTimeOfDay());
            final Date d = Time.parseDateFromString("HH:mm", scanTime);
            return windowDailyEvent.within(d);
        } catch (ParseException e) {
            log.warning("Exception parsing run window scanTime=" + scanTime + ", " + e);
            // An unparseable scanTime counts as outside the window.
            return false;
        }
    }

    /**
     * Returns -1 when nothing is due. Returns the next backup time if it is in the future and
     * either realtime is not licensed or files remain. Otherwise, when scheduled files wait on a
     * future scheduled time, returns the later of the two times.
     */
    public static long getNextBackup(BackupStats stats, ILicense lic) {
        if (stats != null && lic != null) {
            long now = System.currentTimeMillis();
            boolean realtime = lic.isAuthorized("admin.backup.realtime");
            long nextBackupTimestamp = stats.getNextBackupTimestamp();
            int numTodos = stats.getNumRemainingFilesToBackup();

            if (nextBackupTimestamp > now && (!realtime || numTodos > 0)) {
                return nextBackupTimestamp;
            }

            long nextScheduledTime = stats.getNextScheduledTime();
            int numScheduledTodos = stats.getNumScheduledFiles();

            if (nextScheduledTime > now && numScheduledTodos > 0) {
                return nextBackupTimestamp > nextScheduledTime ? nextBackupTimestamp : nextScheduledTime;
            }
        }
        return -1L;
    }

    /**
     * Each condition below returns false as soon as it fails.
     */
    public static boolean isCompactMaintenanceAvailable(BackupStats stats) {
        if (stats == null) {
            return false;
        }

        /*
         * Compact is available if...
         * - Valid Backup stats
         * - A Backup has completed
         * - Manifest size available after a backup has been performed
         * - No Maintenance in progress
         * - For Source, Cache Maintenance is not in progress
         * - Repackage is Off
         */

        // Was there ever a backup
        final boolean lastBackupExists = stats.getLastBackupTimestamp() > 0;
        if (!lastBackupExists) {
            return false;
        }

        // Does the Manifest currently exist on disk
        final long manifestSize = stats.isBackupTarget() ? stats.getRemoteManifestSize() : stats.getManifestSize();
        // A target checks the remote manifest size and any other computer checks the local one. A
        // size of 0 means there is no manifest yet.
        final boolean sizeExists = manifestSize > 0;
        if (!sizeExists) {
            return false;
        }

        final ArchiveMaintenanceStats mstats = stats.getArchiveMaintenanceStats();
        // Without maintenance stats, the running, cache and repackage checks are skipped and
        // compact is allowed.
        if (mstats == null) {
            return true;
        }

        // Is maintenance task is running
        if (mstats.isRunning()) {
            return false;
        }

        // For source, if cache maintenance task is running
        if (stats.isBackupTarget()) {
            // Cache maintenance is checked only when stats.isBackupTarget() is true.
            ArchiveMaintenanceStats cstats = stats.getCacheMaintenanceStats();
            if (cstats != null && cstats.isRunning()) {
                return false;
            }
        }

        // Is Repackage running or on
        final BackupArchiveProperties.ReduceState rstats = mstats.getReduceState();
        // Any reduce state other than OFF blocks compact, while a null state allows it.
        if (rstats != null && !BackupArchiveProperties.ReduceState.OFF.equals(rstats)) {
            return false;
        }

        return true;
    }

}
