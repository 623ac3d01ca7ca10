package com.renrilin.backup.manifest;

/**
 * Names of the files of the block archive inside an archive folder.
 */
public interface IArchiveFileNames {

    /** the block manifest: one record per block */
    String BLOCK_MANIFEST = "cpbmf";

    /** block data files are this prefix followed by their number: cpbdf0, cpbdf1, ... */
    String BLOCK_DATA_FILE = "cpbdf";
}
