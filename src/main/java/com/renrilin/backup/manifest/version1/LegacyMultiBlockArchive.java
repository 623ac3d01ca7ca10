package com.renrilin.backup.manifest.version1;

import com.renrilin.backup.manifest.MultiBlockArchive;
import com.renrilin.io.IDataFile;

import java.io.IOException;

/**
 * A block archive whose folder still holds the version 1 block archive: the version 1 files are
 * opened, closed, cleared and deleted with it and count in its length.
 */
public class LegacyMultiBlockArchive extends MultiBlockArchive {

    private final BlockArchiveVersion1 version1;

    public LegacyMultiBlockArchive(String dir, BlockArchiveVersion1 version1, long sourceGuid) {
        super(dir, sourceGuid);
        this.version1 = version1;
    }

    @Override
    public synchronized IDataFile open() throws IOException {
        super.open();
        version1.open();
        return this;
    }

    @Override
    protected void cleanup() {
        super.cleanup();
        version1.close();
    }

    @Override
    public synchronized void clear() throws IOException {
        super.clear();
        version1.clear();
    }

    @Override
    public boolean delete() {
        boolean deleted = super.delete();
        return version1.delete() && deleted;
    }

    @Override
    public long length() {
        return super.length() + version1.length();
    }
}
