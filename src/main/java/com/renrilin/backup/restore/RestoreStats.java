package com.renrilin.backup.restore;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.save.BackupData;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The progress of one restore (a source's files from a target): the file being restored, the
 * files and bytes done, the problems met and the transfer rates. Shown to the user while it runs
 * and kept with the stopped restore.
 */
public class RestoreStats implements Serializable {

    private static final long serialVersionUID = 1L;

    /** At most this many problem results are kept; all are counted. */
    static final int MAX_PROBLEM_RESULTS = 100;

    private final long sourceId;

    private final long targetId;

    private final boolean backupTarget;

    private long restoreId;

    private boolean selectedForRestore;

    private boolean restoring;

    private boolean completed;

    private long startTimestamp;

    private long stopTimestamp;

    private File currentFile;

    private long currentFileLength;

    private long currentFileBytesReceived;

    private int numFilesRestored;

    private long numBytesRestored;

    private long numBytesToRestore;

    private int problemCount;

    private final List<RestoreResult> problemResults = new ArrayList<RestoreResult>();

    private double sendRateInBytesPerSec;

    private double receiveRateInBytesPerSec;

    /**
     * @param backupTarget true on the computer the files are restored to (its backup target), false
     *                     at the destination holding the archive
     */
    public RestoreStats(long sourceId, long targetId, boolean backupTarget) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.backupTarget = backupTarget;
    }

    /** Starts the stats of the job's restore. */
    public synchronized void init(RestoreJob job) {
        restoreId = job.getRestoreId();
        numBytesToRestore = job.getNumBytesToRestore();
        restoring = true;
        completed = false;
        startTimestamp = System.currentTimeMillis();
        stopTimestamp = 0;
    }

    /** Ends the stats of the job's restore. */
    public synchronized void stopped(RestoreJob job) {
        restoring = false;
        completed = job.isCompleted();
        stopTimestamp = System.currentTimeMillis();
        currentFile = null;
    }

    public synchronized boolean isRestoring() {
        return restoring;
    }

    public synchronized long getRestoreId() {
        return restoreId;
    }

    public synchronized void setRestoreId(long restoreId) {
        this.restoreId = restoreId;
    }

    public synchronized void setSelectedForRestore(boolean selectedForRestore) {
        this.selectedForRestore = selectedForRestore;
    }

    /**
     * @param numSourceBytes the file's length as it was backed up
     */
    public synchronized void setCurrentFile(File currentFile, long numSourceBytes) {
        this.currentFile = currentFile;
        this.currentFileLength = numSourceBytes;
        this.currentFileBytesReceived = 0;
    }

    /** Counts a block received for the current file. */
    public synchronized void restoreBackupData(BackupData backupData) {
        if (backupData != null) {
            currentFileBytesReceived += backupData.getLength();
        }
    }

    /** Counts the file as restored, with its backed-up length. */
    public synchronized void fileRestoreDone(SecureFileVersion fileVersion) {
        numFilesRestored++;
        numBytesRestored += fileVersion.getVersion().getSourceLength();
        currentFile = null;
        currentFileLength = 0;
        currentFileBytesReceived = 0;
    }

    /**
     * Counts a file that was not restored, while the restore runs.
     *
     * @return true if the result was taken as a problem of this restore; false for an ok result or
     *         when no restore is running
     */
    public synchronized boolean addProblemResult(RestoreResult result) {
        if (result.isOk() || !restoring) {
            return false;
        }
        problemCount++;
        if (problemResults.size() < MAX_PROBLEM_RESULTS) {
            problemResults.add(result);
        }
        return true;
    }

    public synchronized int getProblemCount() {
        return problemCount;
    }

    public synchronized int getNumFilesRestored() {
        return numFilesRestored;
    }

    public synchronized long getNumBytesRestored() {
        return numBytesRestored;
    }

    public synchronized void setSendRateInBytesPerSec(double sendRateInBytesPerSec) {
        this.sendRateInBytesPerSec = sendRateInBytesPerSec;
    }

    public synchronized void setReceiveRateInBytesPerSec(double receiveRateInBytesPerSec) {
        this.receiveRateInBytesPerSec = receiveRateInBytesPerSec;
    }

    /**
     * For example "12 files, 3.4 MB of 10 MB (34%), current=/a/b.txt 1024/4096, 2 problems, 1 min".
     */
    public synchronized String toProgressString() {
        StringBuilder b = new StringBuilder();
        b.append(numFilesRestored).append(" files, ")
            .append(Formatter.getFileSizeString(Long.valueOf(numBytesRestored)));
        if (numBytesToRestore > 0) {
            b.append(" of ").append(Formatter.getFileSizeString(Long.valueOf(numBytesToRestore))).append(" (")
                .append(Math.round(100 * MathUtils.getRatio(numBytesRestored, numBytesToRestore))).append("%)");
        }
        if (currentFile != null) {
            b.append(", current=").append(currentFile).append(" ").append(currentFileBytesReceived).append("/")
                .append(currentFileLength);
        }
        if (problemCount > 0) {
            b.append(", ").append(problemCount).append(" problems");
        }
        if (startTimestamp > 0) {
            long end = restoring ? System.currentTimeMillis() : stopTimestamp;
            b.append(", ").append(Time.getElapsedTimeString(end - startTimestamp));
        }
        return b.toString();
    }

    @Override
    public synchronized String toString() {
        return "RestoreStats[" + sourceId + ">" + targetId + (backupTarget ? " BT" : " BS") + ", restoreId=" + restoreId
            + ", selectedForRestore=" + selectedForRestore + ", restoring=" + restoring + ", completed=" + completed
            + ", " + toProgressString() + ", problems=" + problemResults + ", sendRate=" + sendRateInBytesPerSec
            + ", receiveRate=" + receiveRateInBytesPerSec + "]";
    }
}
