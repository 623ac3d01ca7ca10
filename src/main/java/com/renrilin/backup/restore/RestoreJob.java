package com.renrilin.backup.restore;

import com.renrilin.backup.BackupId;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A restore the user asked for: which files of which backup (source and target), as of which
 * time, where to and with which key. It waits in the restore queue until it is available, is
 * handed to the target (or, when the archive is on this computer, to the source) and records how
 * far it got.
 */
public class RestoreJob implements Serializable {

    private static final long serialVersionUID = 1L;

    /** How long a job waits after a restore stopped with an error. */
    private static final long ERROR_DELAY = Time.HOUR;

    /**
     * One file or folder to restore: its newest version at or before the timestamp; for a folder
     * the same for everything in it.
     */
    public static class Selection implements Serializable {

        private static final long serialVersionUID = 1L;

        private final FileId fileId;

        private final long timestamp;

        public Selection(FileId fileId, long timestamp) {
            this.fileId = fileId;
            this.timestamp = timestamp;
        }

        public FileId getFileId() {
            return fileId;
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public String toString() {
            return fileId + "@" + timestamp;
        }
    }

    private final long restoreId;

    private final int userId;

    private final long sourceId;

    private final long targetId;

    private final List<Selection> selections = new ArrayList<Selection>();

    private boolean includeDeleted;

    private String restorePath;

    private boolean overwrite;

    private boolean localRestore;

    private byte[] privateKey;

    private transient Blowfish128 cipher128;

    private String dataPassword;

    private long numBytesToRestore;

    private long resumeTime;

    private long sessionTimestamp;

    private boolean completed;

    private boolean canceled;

    private int problemCount;

    private long numBytesRestored;

    private int numFilesRestored;

    private FileId lastRestoreFileId;

    /**
     * @param id the source whose files are restored and the target holding them
     */
    public RestoreJob(int userId, BackupId id) {
        this.restoreId = UniqueId.generateId();
        this.userId = userId;
        this.sourceId = id.getSourceGuid();
        this.targetId = id.getTargetGuid();
    }

    /**
     * The job as the destination holding the archive knows it from its secure form: same ids,
     * files, deleted files choice and session, no key and no restore path.
     */
    RestoreJob(SecureRestoreJob job) {
        this.restoreId = job.getRestoreId();
        this.userId = job.getUserId();
        this.sourceId = job.getSourceId();
        this.targetId = job.getTargetId();
        this.selections.addAll(job.getSelections());
        this.includeDeleted = job.isIncludeDeleted();
        this.sessionTimestamp = job.getSessionTimestamp();
    }

    public long getRestoreId() {
        return restoreId;
    }

    public int getUserId() {
        return userId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    /**
     * @param timestamp restore the newest version at or before this time
     */
    public void addSelection(FileId fileId, long timestamp) {
        selections.add(new Selection(fileId, timestamp));
    }

    public List<Selection> getSelections() {
        return Collections.unmodifiableList(selections);
    }

    public boolean isIncludeDeleted() {
        return includeDeleted;
    }

    public void setIncludeDeleted(boolean includeDeleted) {
        this.includeDeleted = includeDeleted;
    }

    /** @return the folder to restore into, null or empty for the files' original places */
    public String getRestorePath() {
        return restorePath;
    }

    public void setRestorePath(String restorePath) {
        this.restorePath = restorePath;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setLocalRestore(boolean localRestore) {
        this.localRestore = localRestore;
    }

    public boolean hasPrivateKey() {
        return privateKey != null;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public synchronized void setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
        this.cipher128 = null;
    }

    /** @return the cipher of the archive's paths and data, made from the private key; null without one */
    public synchronized Blowfish128 getCipher128() {
        if (cipher128 == null && privateKey != null) {
            cipher128 = new Blowfish128(privateKey);
        }
        return cipher128;
    }

    /** @return the user's data password, given by older clients instead of a private key */
    public String getDataPassword() {
        return dataPassword;
    }

    public long getNumBytesToRestore() {
        return numBytesToRestore;
    }

    /** The size of the selection, which the service checks against the free space first. */
    public void setNumBytesToRestore(long numBytesToRestore) {
        this.numBytesToRestore = numBytesToRestore;
    }

    /** @return the time before which the job does not run; Long.MAX_VALUE while stopped by the user */
    public long getResumeTime() {
        return resumeTime;
    }

    public void setResumeTime(long resumeTime) {
        this.resumeTime = resumeTime;
    }

    /** Holds the job back for an hour after a restore stopped with an error. */
    public void setErrorDelay() {
        resumeTime = System.currentTimeMillis() + ERROR_DELAY;
    }

    /** @return the time the job was last handed out; a stop from an earlier hand-out carries another */
    public long getSessionTimestamp() {
        return sessionTimestamp;
    }

    public void setSessionTimestamp(long sessionTimestamp) {
        this.sessionTimestamp = sessionTimestamp;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed, int problemCount) {
        this.completed = completed;
        this.problemCount = problemCount;
    }

    public int getProblemCount() {
        return problemCount;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public long getNumBytesRestored() {
        return numBytesRestored;
    }

    public void setNumBytesRestored(long numBytesRestored) {
        this.numBytesRestored = numBytesRestored;
    }

    public int getNumFilesRestored() {
        return numFilesRestored;
    }

    public void setNumFilesRestored(int numFilesRestored) {
        this.numFilesRestored = numFilesRestored;
    }

    public void setLastRestoreFileId(FileId lastRestoreFileId) {
        this.lastRestoreFileId = lastRestoreFileId;
    }

    /**
     * A job is available to run until it completes or is canceled, once its resume time has come.
     *
     * @param b gets a line with the reason when the job is not available; may be null
     * @return true if the job may run now
     */
    public boolean isAvailable(StringBuilder b) {
        String reason = null;
        if (completed) {
            reason = "completed";
        } else if (canceled) {
            reason = "canceled";
        } else if (resumeTime > System.currentTimeMillis()) {
            reason = resumeTime == Long.MAX_VALUE ? "stopped" : "resumes at " + Time.getTimeString(resumeTime);
        }
        if (reason != null && b != null) {
            b.append(MessageFormat.format("    SKIP RESTORE ({0}) - job={1,number,#}, target={2,number,#}\n", reason,
                restoreId, targetId));
        }
        return reason == null;
    }

    /** Jobs are the same job when their restore ids are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof RestoreJob && ((RestoreJob) o).restoreId == restoreId;
    }

    @Override
    public int hashCode() {
        return (int) (restoreId ^ (restoreId >>> 32));
    }

    @Override
    public String toString() {
        return "RestoreJob[id=" + restoreId + ", " + sourceId + ">" + targetId + ", userId=" + userId + ", selections="
            + selections + ", includeDeleted=" + includeDeleted + ", restorePath=" + restorePath + ", overwrite="
            + overwrite + ", local=" + localRestore + ", hasPrivateKey=" + hasPrivateKey() + ", resumeTime="
            + Time.getTimeString(resumeTime) + ", completed=" + completed + ", canceled=" + canceled
            + ", numFilesRestored=" + numFilesRestored + ", numBytesRestored=" + numBytesRestored + ", problemCount="
            + problemCount + ", lastRestoreFileId=" + lastRestoreFileId + "]";
    }
}
