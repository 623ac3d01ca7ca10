package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFile;
import com.renrilin.io.ProgressControl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

/**
 * The backup computer's block manifest (cpbmf in its cache folder) of the blocks at one destination,
 * which may hold blocks of several sources. It holds no block data: one record per block number,
 * the checksum of the block's plain bytes (all zero for a block it knows nothing of or that was
 * removed), so block n's record is at n * RECORD_SIZE.
 */
public class MultiSourceBlockManifest extends DataFile implements ISourceBlockManifest {

    private static final Logger log = Logger.getLogger(MultiSourceBlockManifest.class.getName());

    static final int RECORD_SIZE = 16;

    private IBlockManifestHandler handler;

    /** The number the next new block gets; -1 until read from the records. */
    private long nextBlockNumber = -1;

    /** Changes whenever blocks leave the manifest, so caches built from it know to rebuild. */
    private int generation;

    public MultiSourceBlockManifest(String dir) {
        super(dir + "/" + IArchiveFileNames.BLOCK_MANIFEST);
    }

    @Override
    public void setModifiedHandler(IBlockManifestHandler handler) {
        this.handler = handler;
    }

    public synchronized long getNumRecords() {
        return getDataSize() / RECORD_SIZE;
    }

    /** The next block number is read again from the records, dropping numbers handed out but never recorded. */
    @Override
    public synchronized void resetBlockNumber() throws IOException {
        nextBlockNumber = getNumRecords();
    }

    @Override
    public synchronized long getLastBlockNum() throws IOException {
        return getNumRecords() - 1;
    }

    /** @return a number for a new block: one past the last recorded or handed out */
    public synchronized long nextBlockNumber() {
        if (nextBlockNumber < getNumRecords()) {
            nextBlockNumber = getNumRecords();
        }
        return nextBlockNumber++;
    }

    /** Records the block the destination now holds. */
    public synchronized void addBlock(long blockNumber, MD5Value checksum) throws IOException {
        write(ByteBuffer.wrap(checksum.array()), blockNumber * RECORD_SIZE);
    }

    /** @return the block's checksum, null when the manifest knows no such block */
    public synchronized MD5Value getChecksum(long blockNumber) throws IOException {
        if (blockNumber < 0 || blockNumber >= getNumRecords()) {
            return null;
        }
        MD5Value checksum = new MD5Value(getBytes(RECORD_SIZE, blockNumber * RECORD_SIZE));
        return MD5Value.isNull(checksum) ? null : checksum;
    }

    public synchronized void removeBlock(long blockNumber) throws IOException {
        write(ByteBuffer.wrap(MD5Value.NULL.array()), blockNumber * RECORD_SIZE);
        generation++;
        if (handler != null) {
            handler.blockRemoved(blockNumber);
        }
    }

    /** Drops the records past the given last block (the destination does not hold them). */
    public synchronized void truncateAfter(long lastBlockNum) throws IOException {
        if (getLastBlockNum() > lastBlockNum) {
            truncate(getHeaderSize() + (lastBlockNum + 1) * RECORD_SIZE);
            nextBlockNumber = -1;
            generation++;
        }
    }

    /**
     * Makes the given block the last one: records past it are dropped, and blocks up to it this
     * manifest knows nothing of get empty records (they are never looked up).
     */
    public synchronized void setLastBlockNum(long lastBlockNum) throws IOException {
        truncateAfter(lastBlockNum);
        long numRecords = getNumRecords();
        if (numRecords <= lastBlockNum) {
            write(ByteBuffer.allocate((int) ((lastBlockNum + 1 - numRecords) * RECORD_SIZE)), numRecords * RECORD_SIZE);
        }
        nextBlockNumber = -1;
    }

    int getGeneration() {
        return generation;
    }

    @Override
    public synchronized void clear() throws IOException {
        super.clear();
        nextBlockNumber = -1;
        generation++;
    }

    /**
     * A partial record left at the end (a write cut short) is removed. There is no block data
     * here, so deep checks nothing more.
     *
     * @return the number of records removed
     */
    @Override
    public synchronized long verify(boolean deep, ProgressControl control) throws IOException {
        checkOpen();
        long numRemoved = 0;
        try {
            control.check();
        } catch (ControlException e) {
            return 0;
        }
        long dataSize = getDataSize();
        if (dataSize % RECORD_SIZE != 0) {
            truncate(getHeaderSize() + (dataSize / RECORD_SIZE) * RECORD_SIZE);
            generation++;
            numRemoved++;
        }
        log.info("Verified block manifest: numRecords=" + getNumRecords() + ", numRemoved=" + numRemoved + "; " + this);
        return numRemoved;
    }

    @Override
    public String toString() {
        return super.toString() + (handler != null ? " with handler" : "");
    }
}
