/*
 * Turns backup events into history lines. Each public method picks a key, often ending in ".to" or
 * ".from" by the entity's side, and passes the other computer's name, counts, sizes formatted by
 * CPFormatter and dates. Every line goes through the private info helper, the only path to
 * HistoryLogger. The BackupController is used only to look up computers by guid.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.Computer;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.utils.Time;

import java.io.File;
import java.util.Collection;
import java.util.Date;

/**
 * The history lines of the backup's events: scans, backups and restores to or from a computer
 * (named as the user knows it), archive maintenance and its findings, and the selection of files.
 * Each goes to the history log under the key "BackupHistoryMessages.&lt;event&gt;" with its
 * arguments; the texts of the keys are in the service's text bundle.
 */
public class BackupHistoryMessages {

    /**
     * Built from the class name, so renaming the class renames every key and the bundle's keys
     * would have to follow.
     */
    private static final String PREFIX = BackupHistoryMessages.class.getSimpleName() + ".";

    private final BackupController backup;

    public BackupHistoryMessages(BackupController backup) {
        this.backup = backup;
    }

    /**
     * @return the name of the computer at the other end of the entity: its target when we back up,
     *         its source when it backs up to us
     */
    private String name(BackupEntity entity) {
        final long guid = entity.isBackupTarget() ? entity.getTargetId() : entity.getSourceId();
        final Computer c = backup.getApp().getComputer(guid);
        // An unknown guid falls back to its number, so a line is still written; guid 42 with no
        // known computer shows as "42".
        return c != null ? c.getDisplayName() : String.valueOf(guid);
    }

    private static String direction(BackupEntity entity) {
        // Completes keys such as "backupStarted.to" or "backupStarted.from", so the bundle needs
        // both forms of each directed key.
        return entity.isBackupTarget() ? "to" : "from";
    }

    private static void info(String key, Object... args) {
        HistoryLogger.info(PREFIX + key, args);
    }

    public void scanStarted() {
        info("scanStarted");
    }

    public void scanStopped(boolean completed, ScanStats stats) {
        // Only a completed scan with stats reports totals; a completed scan with null stats is
        // logged as a plain stop.
        if (completed && stats != null) {
            info("scanCompleted", Integer.valueOf(stats.getTotalFiles()), CPFormatter.getFileSizeString(stats.getTotalSize()));
        } else {
            info("scanStopped");
        }
    }

    public void backupStarted(BackupEntity entity, int numFilesTodo, long numBytesTodo) {
        info("backupStarted." + direction(entity), name(entity), Integer.valueOf(numFilesTodo), CPFormatter.getFileSizeString(numBytesTodo));
    }

    public void backupStopped(BackupEntity entity, boolean completed, BackupStopCode code, Collection<File> retries) {
        // Null retries count as zero, so the retry argument is never missing.
        final int numRetries = retries != null ? retries.size() : 0;
        if (completed) {
            info("backupCompleted." + direction(entity), name(entity), Integer.valueOf(numRetries));
        } else {
            // A stop also passes its stop code, placed between the name and the retry count.
            info("backupStopped." + direction(entity), name(entity), code, Integer.valueOf(numRetries));
        }
    }

    public void backupNotReady(BackupEntity entity, BackupNotReadyCode code) {
        info("backupNotReady." + direction(entity), name(entity), code);
    }

    public void restoreStarted(BackupEntity entity, RestoreJob job) {
        info("restoreStarted", name(entity), Long.valueOf(job.getRestoreId()), CPFormatter.getFileSizeString(job.getNumBytesToRestore()));
    }

    public void restoreStopped(BackupEntity entity, RestoreStats stats, RestoreJob job, long resumeTime) {
        // Completion is read from the job, not the stats; every branch reads the stats' restored
        // count, so stats must not be null.
        if (job.isCompleted()) {
            info("restoreCompleted", name(entity), Integer.valueOf(stats.getNumFilesRestored()),
                    CPFormatter.getFileSizeString(stats.getNumBytesRestored()), Integer.valueOf(stats.getProblemCount()));
        } else if (resumeTime > Time.getNowInMillis() && resumeTime < Long.MAX_VALUE) {
            // Reached only when the resume time lies ahead and is below Long.MAX_VALUE;
            // Long.MAX_VALUE or a time already past takes the plain stop line below.
            info("restoreStopped.resume", name(entity), Integer.valueOf(stats.getNumFilesRestored()), CPFormatter.formatDate(new Date(resumeTime)));
        } else {
            info("restoreStopped", name(entity), Integer.valueOf(stats.getNumFilesRestored()), Integer.valueOf(stats.getProblemCount()));
        }
    }

    public void maintainArchive(BackupEntity entity, ArchiveMaintenanceStats stats) {
        // Null stats count as done.
        info("maintainArchive", name(entity), stats != null && stats.isRunning() ? "running" : "done");
    }

    public void corruptionDetected(BackupEntity entity, long timestamp, int numFilesRemoved, int numBadBlocks) {
        // The timestamp is taken as milliseconds, as Date expects.
        info("corruptionDetected", name(entity), CPFormatter.formatDate(new Date(timestamp)), Integer.valueOf(numFilesRemoved),
                Integer.valueOf(numBadBlocks));
    }

    public void outOfSpace(BackupEntity entity, OutOfSpaceStats stats) {
        info("outOfSpace." + direction(entity), name(entity), stats.getReason(), CPFormatter.getFileSizeString(stats.getAllotted()));
    }

    public void privateKeyChanged(BackupEntity entity, boolean match, String manifestPath) {
        // A match picks its own key; both keys keep the manifest path as the last argument.
        info(match ? "privateKeyChanged.match" : "privateKeyChanged", name(entity), manifestPath);
    }

    public void privateKeyChecksumFailed(BackupEntity entity, String manifestPath) {
        info("privateKeyChecksumFailed", name(entity), manifestPath);
    }

    public void updateBackupPaths(PathSet pathSet) {
        final StringBuilder b = new StringBuilder();
        // A null set still writes the line, with an empty list.
        if (pathSet != null) {
            for (Path p : pathSet.getAllSelectedPaths()) {
                // The separator goes before every path but the first, so three paths a, b and c
                // give "a, b, c".
                if (b.length() > 0) {
                    b.append(", ");
                }
                b.append(p.getSafePath());
            }
        }
        info("updateBackupPaths", b.toString());
    }
}
