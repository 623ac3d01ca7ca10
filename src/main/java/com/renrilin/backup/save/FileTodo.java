package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.utils.MathUtils;

import java.io.Serializable;

/**
 * The file a backup is working on: how far it has read (analyzed) the file into blocks and how
 * far it has sent them, shown to the user while it runs.
 */
public class FileTodo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BackupFile backupFile;

    private final long sourceLength;

    private long numBytesAnalyzed;

    private long numBytesSent;

    private boolean doneAnalyzing;

    private boolean doneSending;

    /**
     * @param sourceLength the file's length when it was read
     */
    public FileTodo(BackupFile backupFile, long sourceLength) {
        this.backupFile = backupFile;
        this.sourceLength = sourceLength;
    }

    public BackupFile getBackupFile() {
        return backupFile;
    }

    public long getSourceLength() {
        return sourceLength;
    }

    /** Counts file bytes read and cut into blocks. */
    public synchronized void addBytesAnalyzed(long numBytes) {
        numBytesAnalyzed += numBytes;
    }

    public synchronized void setDoneAnalyzing() {
        doneAnalyzing = true;
    }

    public synchronized boolean isDoneAnalyzing() {
        return doneAnalyzing;
    }

    /** Counts file bytes whose blocks were sent (or found already held by the archive). */
    public synchronized void addBytesSent(long numBytes) {
        numBytesSent += numBytes;
    }

    public synchronized void setDoneSending() {
        doneSending = true;
    }

    public synchronized boolean isDoneSending() {
        return doneSending;
    }

    /** @return the part of the file read so far, 1 when done, 0 for an empty file not done */
    public synchronized double getAnalysisCompletionRatio() {
        return doneAnalyzing ? 1d : MathUtils.getRatio(numBytesAnalyzed, sourceLength);
    }

    /** @return the part of the file sent so far, 1 when done, 0 for an empty file not done */
    public synchronized double getCompletionRatio() {
        return doneSending ? 1d : MathUtils.getRatio(numBytesSent, sourceLength);
    }

    @Override
    public synchronized String toString() {
        return "FileTodo[" + backupFile + ", sourceLength=" + sourceLength + ", analyzed=" + numBytesAnalyzed
            + (doneAnalyzing ? " done" : "") + ", sent=" + numBytesSent + (doneSending ? " done" : "") + "]";
    }
}
