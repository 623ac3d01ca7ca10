/*
 * Handles the two files of an old block archive as one: the manifest file is the file itself, and
 * the data file is opened, closed, cleared and deleted alongside it. The methods that would read
 * blocks throw IOException, so no block number or verification comes from this archive.
 */
package com.renrilin.backup.manifest.version1;

import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.io.DataFile;
import com.renrilin.io.IDataFile;
import com.renrilin.io.ProgressControl;

import java.io.IOException;

/**
 * The version 1 block archive of old archives: a block manifest file (~bmf) and one block data file
 * (~bdf). Only the files are handled here (open, close, clear, delete); no block is read from them.
 */
public class BlockArchiveVersion1 extends DataFile implements IBlockManifest {

    private final DataFile blockDataFile;

    private IBlockManifestHandler handler;

    public BlockArchiveVersion1(String bmfPath, String bdfPath) {
        super(bmfPath);
        this.blockDataFile = new DataFile(bdfPath);
    }

    @Override
    public void setModifiedHandler(IBlockManifestHandler handler) {
        this.handler = handler;
    }

    @Override
    public synchronized IDataFile open() throws IOException {
        // The manifest file is opened first, then the data file.
        super.open();
        blockDataFile.open();
        return this;
    }

    @Override
    protected void cleanup() {
        blockDataFile.close();
    }

    @Override
    public synchronized void clear() throws IOException {
        super.clear();
        blockDataFile.clear();
    }

    @Override
    public void resetBlockNumber() throws IOException {
        // Throws instead of answering, so a caller cannot take a made-up block number for a real
        // one.
        throw new IOException("The blocks of a version 1 block archive are not read: " + this);
    }

    @Override
    public long getLastBlockNum() throws IOException {
        throw new IOException("The blocks of a version 1 block archive are not read: " + this);
    }

    @Override
    public long verify(boolean deep, ProgressControl control) throws IOException {
        throw new IOException("The blocks of a version 1 block archive are not read: " + this);
    }

    @Override
    public boolean delete() {
        // Deleting the manifest file first means the data file is still deleted when that fails;
        // the result is true only if both deletions succeeded.
        boolean deleted = super.delete();
        return blockDataFile.delete() && deleted;
    }

    @Override
    public String toString() {
        return super.toString() + " + " + blockDataFile + (handler != null ? " with handler" : "");
    }
}
