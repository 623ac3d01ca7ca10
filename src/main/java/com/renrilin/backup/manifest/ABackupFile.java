package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;

import java.io.Serializable;

/**
 * What a backed-up file is known by, with its path in clear ({@link BackupFile}) or encrypted
 * ({@link SecureBackupFile}).
 */
public abstract class ABackupFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private final FileId fileId;

    private final FileId parentFileId;

    private final byte fileType;

    protected ABackupFile(FileId fileId, FileId parentFileId, byte fileType) {
        this.fileId = fileId;
        this.parentFileId = parentFileId;
        this.fileType = fileType;
    }

    public FileId getFileId() {
        return fileId;
    }

    public FileId getParentFileId() {
        return parentFileId;
    }

    public byte getFileType() {
        return fileType;
    }

    public boolean isDirectory() {
        return fileType == FileStat.TYPE_DIRECTORY;
    }

    /** @return true for a resource fork or metadata stored beside a file */
    public boolean isResourceFile() {
        return fileType == FileStat.TYPE_RESOURCE_FORK || fileType == FileStat.TYPE_METADATA;
    }

    public abstract String getSourcePath();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[fileId=" + fileId + ", parentFileId=" + parentFileId + ", type="
                + fileType + ", path=" + getSourcePath() + "]";
    }
}
