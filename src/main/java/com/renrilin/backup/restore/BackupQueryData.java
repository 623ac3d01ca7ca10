package com.renrilin.backup.restore;

import com.renrilin.backup.BackupId;
import com.renrilin.io.path.FileId;

import java.io.Serializable;

/**
 * What a query of backed-up files asks about: whose archive (source and target), which file or
 * folder, as of which time, with or without deleted files. It travels with the answer, carrying
 * an error code when there is none.
 */
public class BackupQueryData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long sourceId;

    private final long targetId;

    private final FileId fileId;

    private final long timestamp;

    private final boolean includeDeleted;

    private BackupQueryErrorCode errorCode;

    /**
     * @param timestamp the versions as of this time (the newest at or before it)
     */
    public BackupQueryData(long sourceId, long targetId, FileId fileId, long timestamp, boolean includeDeleted) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.fileId = fileId;
        this.timestamp = timestamp;
        this.includeDeleted = includeDeleted;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    public BackupId getBackupId() {
        return new BackupId(sourceId, targetId);
    }

    public FileId getFileId() {
        return fileId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isIncludeDeleted() {
        return includeDeleted;
    }

    public BackupQueryErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(BackupQueryErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public boolean hasError() {
        return errorCode != null;
    }

    @Override
    public String toString() {
        return "BackupQueryData[" + sourceId + ">" + targetId + ", fileId=" + fileId + ", timestamp=" + timestamp
            + ", includeDeleted=" + includeDeleted + (errorCode != null ? ", errorCode=" + errorCode : "") + "]";
    }
}
