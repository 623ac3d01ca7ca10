package com.renrilin.io.filewatcher;

import java.io.File;

/**
 * A driver that watches folder by folder is told each selected folder and file as the scan finds
 * it.
 */
public interface IBackupPathsListener {

    void addBackupDirectory(File dir);

    void addBackupFile(File file);

    /** @return true once paths have been added (and are still watched) */
    boolean hasBackupPaths();
}
