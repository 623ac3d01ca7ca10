package com.renrilin.os;

import com.renrilin.utils.Formatter;

import java.io.File;

/**
 * Free and total bytes of the volume holding a path.
 */
public class DiskSpace {

    private final File path;

    private final long freeSpace;

    private final long totalSpace;

    private DiskSpace(File path, long freeSpace, long totalSpace) {
        this.path = path;
        this.freeSpace = freeSpace;
        this.totalSpace = totalSpace;
    }

    /**
     * A path that does not exist yet is measured at its nearest existing parent.
     */
    public static DiskSpace getDiskSpace(File path) {
        final File existing = existing(path);
        if (existing == null) {
            return new DiskSpace(path, 0L, 0L);
        }
        return new DiskSpace(path, existing.getUsableSpace(), existing.getTotalSpace());
    }

    /**
     * @return the bytes this program may still write on the volume holding the path
     */
    public static long getFreeSpace(File path) {
        return getDiskSpace(path).getFreeSpace();
    }

    private static File existing(File path) {
        File f = path.getAbsoluteFile();
        while (f != null && !f.exists()) {
            f = f.getParentFile();
        }
        return f;
    }

    public long getFreeSpace() {
        return this.freeSpace;
    }

    public long getTotalSpace() {
        return this.totalSpace;
    }

    @Override
    public String toString() {
        return this.path + " " + Formatter.getFileSizeString(Long.valueOf(this.freeSpace)) + " free of "
                + Formatter.getFileSizeString(Long.valueOf(this.totalSpace));
    }
}
