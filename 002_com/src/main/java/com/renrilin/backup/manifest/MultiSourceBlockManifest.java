package com.renrilin.backup.manifest;

import com.renrilin.io.DataFile;

/**
 * The backup computer's block manifest (cpbmf in its cache folder) of the blocks at one destination,
 * which may hold blocks of several sources. It holds no block data.
 */
public class MultiSourceBlockManifest extends DataFile implements ISourceBlockManifest {

    private IBlockManifestHandler handler;

    public MultiSourceBlockManifest(String dir) {
        super(dir + "/" + IArchiveFileNames.BLOCK_MANIFEST);
    }

    @Override
    public void setModifiedHandler(IBlockManifestHandler handler) {
        this.handler = handler;
    }

    @Override
    public String toString() {
        return super.toString() + (handler != null ? " with handler" : "");
    }
}
