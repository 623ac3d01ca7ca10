package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;

import java.io.File;

/**
 * A backed-up file with its source path in clear.
 */
public class BackupFile extends ABackupFile {

    private static final long serialVersionUID = 1L;

    private final String sourcePath;

    public BackupFile(FileId fileId, FileId parentFileId, byte fileType, String sourcePath) {
        super(fileId, parentFileId, fileType);
        this.sourcePath = sourcePath;
    }

    @Override
    public String getSourcePath() {
        return sourcePath;
    }

    public File getSourceFile() {
        return new File(sourcePath);
    }

    /** @return the last element of the path */
    public String getName() {
        return getSourceFile().getName();
    }
}
