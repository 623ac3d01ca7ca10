package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;

import java.io.Serializable;

/**
 * What a backed-up file or folder holds as of a time: the number of files and folders in it
 * (itself included) and the bytes of its files, as backed up. A restore is sized from it.
 */
public class FileContents implements Serializable {

    private static final long serialVersionUID = 1L;

    private final FileId fileId;

    private int numFiles;

    private int numDirectories;

    private long numBytes;

    /** Nothing counted yet. */
    public FileContents(FileId fileId) {
        this.fileId = fileId;
    }

    /** Counts a version: a folder, or a file with its backed-up length. */
    public void add(IFileVersion fileVersion) {
        if (fileVersion.getBackupFile().isDirectory()) {
            numDirectories++;
        } else {
            numFiles++;
            numBytes += fileVersion.getVersion().getSourceLength();
        }
    }

    public FileId getFileId() {
        return fileId;
    }

    public int getNumFiles() {
        return numFiles;
    }

    public long getNumBytes() {
        return numBytes;
    }

    public int getNumDirectories() {
        return numDirectories;
    }

    @Override
    public String toString() {
        return "FileContents[fileId=" + fileId + ", numFiles=" + numFiles + ", numDirectories=" + numDirectories
            + ", numBytes=" + numBytes + "]";
    }
}
