package com.renrilin.backup.manifest;

import com.renrilin.io.IDataFile;
import com.renrilin.io.ProgressControl;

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

    /** Starts the block numbering again from what the manifest holds, before a validation reads it. */
    void resetBlockNumber() throws IOException;

    /** @return the number of the last block, -1 when there is none */
    long getLastBlockNum() throws IOException;

    /**
     * Checks the blocks; deep reads their data too. Damaged blocks are removed.
     *
     * @return the number of blocks removed
     */
    long verify(boolean deep, ProgressControl control) throws IOException;
}
