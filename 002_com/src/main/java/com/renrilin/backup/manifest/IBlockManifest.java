package com.renrilin.backup.manifest;

import com.renrilin.io.IDataFile;

import java.io.IOException;

/**
 * The record of the blocks an archive holds.
 */
public interface IBlockManifest extends IDataFile {

    interface IBlockManifestHandler {
        void blockRemoved(long blockNumber);
    }

    /** The handler hears of every block removed from now on. */
    void setModifiedHandler(IBlockManifestHandler handler);

    /** @return the byte length of the manifest, without block data */
    long length();

    /** Removes every block. */
    void clear() throws IOException;
}
