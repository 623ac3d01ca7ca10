/*
 * Pairs a backed-up file with one of its versions and writes them as one comma-separated file
 * manifest record: the file's ids, its type and its clear path, then the version's own CSV fields.
 */
package com.renrilin.backup.manifest;

import java.io.Serializable;

/**
 * A version of a backed-up file whose path is in clear.
 */
public class FileVersion implements IFileVersion, Serializable {

    private static final long serialVersionUID = 1L;

    private final BackupFile backupFile;

    private final Version version;

    public FileVersion(BackupFile backupFile, Version version) {
        this.backupFile = backupFile;
        this.version = version;
    }

    @Override
    public BackupFile getBackupFile() {
        return backupFile;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    @Override
    public String toFMFRecordString() {
        // The clear source path takes the pathLen slot of the record layout that IFileVersion
        // declares.
        return backupFile.getFileId() + "," + backupFile.getParentFileId() + "," + backupFile.getFileType() + ","
                + backupFile.getSourcePath() + "," + version.toCsv();
    }

    @Override
    public String toString() {
        return "FileVersion[" + backupFile + ", " + version + "]";
    }
}
