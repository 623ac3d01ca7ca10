/*
 * Describes one selected path from a scan. The path string and its folder and symlink flags are
 * fixed when it is built. The scan then sets the missing flag and adds to the file and byte
 * counters as it finds files below the path.
 */
package com.renrilin.backup.path;

import java.io.Serializable;

/**
 * One selected path as the last scan found it: missing or not, and the files and bytes found
 * below it.
 */
public class ScanPath implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String path;

    private final boolean directory;

    private final boolean symlink;

    private boolean missing;

    private int numFiles;

    private long numBytes;

    public ScanPath(String path, boolean directory, boolean symlink) {
        this.path = path;
        this.directory = directory;
        this.symlink = symlink;
    }

    public String getPath() {
        return path;
    }

    public boolean isMissing() {
        return missing;
    }

    public void setMissing(boolean missing) {
        this.missing = missing;
    }

    /**
     * Package-private, so only code in this package adds to the counters. Two files of 100 and 50
     * bytes give numFiles 2 and numBytes 150.
     */
    void addFile(long length) {
        numFiles++;
        numBytes += length;
    }

    @Override
    public String toString() {
        // Each flag appears only when set, so a missing folder prints as ScanPath[/x, dir,
        // missing, numFiles=0, numBytes=0].
        return "ScanPath[" + path + (directory ? ", dir" : "") + (symlink ? ", symlink" : "") + (missing ? ", missing" : "")
                + ", numFiles=" + numFiles + ", numBytes=" + numBytes + "]";
    }
}
