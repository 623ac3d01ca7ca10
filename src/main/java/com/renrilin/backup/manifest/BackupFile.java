package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.os.file.FileStat;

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

    /** A file a scan found, by its ids and what the scan read of it. */
    public BackupFile(FileId fileId, FileId parentFileId, FileStat fileStat) {
        this(fileId, parentFileId, fileStat.getType(), fileStat.getSafePath());
    }

    @Override
    public String getSourcePath() {
        return sourcePath;
    }

    public File getSourceFile() {
        return new File(sourcePath);
    }

    public Path getPath() {
        return new Path(sourcePath, isDirectory());
    }

    /** @return the last element of the path */
    public String getName() {
        return getSourceFile().getName();
    }
}
