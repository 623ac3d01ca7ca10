package com.renrilin.backup.manifest;

import com.renrilin.io.IDataFile;

import java.io.IOException;

/**
 * A store of backup blocks, each found by its number.
 */
public interface IBlockArchive extends IDataFile {

    /** @return the bytes the block data files take; works without opening the archive */
    long getBlockDataFileLength();

    /** @return the block, or null if the archive has no block of that number */
    BackupBlock getBackupBlock(long blockNumber) throws IOException;
}
