package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Block lookups in a backup computer's block manifest, kept in memory while the manifest is open:
 * which block at the destination already holds a block of the given checksum. Blocks handed out
 * for sending but not yet confirmed by the destination are looked up too (so equal content within
 * one run is sent once) until they are recorded or dropped.
 */
public class BlockLookupCache {

    private final ISourceBlockManifest blockManifest;

    private Map<MD5Value, Long> blocks;

    private final Map<MD5Value, Long> pending = new HashMap<MD5Value, Long>();

    private int generation;

    public BlockLookupCache(ISourceBlockManifest blockManifest) {
        this.blockManifest = blockManifest;
    }

    private MultiSourceBlockManifest getManifest() {
        return (MultiSourceBlockManifest) blockManifest;
    }

    private Map<MD5Value, Long> getBlocks() throws IOException {
        MultiSourceBlockManifest bmf = getManifest();
        if (blocks == null || generation != bmf.getGeneration()) {
            generation = bmf.getGeneration();
            blocks = new HashMap<MD5Value, Long>();
            long numRecords = bmf.getNumRecords();
            for (long blockNumber = 0; blockNumber < numRecords; blockNumber++) {
                MD5Value checksum = bmf.getChecksum(blockNumber);
                if (checksum != null && !blocks.containsKey(checksum)) {
                    blocks.put(checksum, blockNumber);
                }
            }
        }
        return blocks;
    }

    /** @return the number of the block holding these bytes at the destination, -1 if none */
    public synchronized long getBlockNumber(MD5Value checksum) throws IOException {
        Long blockNumber = getBlocks().get(checksum);
        if (blockNumber == null) {
            blockNumber = pending.get(checksum);
        }
        return blockNumber != null ? blockNumber : -1;
    }

    /** @return a number for a new block with this checksum, looked up as pending until recorded or dropped */
    public synchronized long addPendingBlock(MD5Value checksum) {
        long blockNumber = getManifest().nextBlockNumber();
        pending.put(checksum, blockNumber);
        return blockNumber;
    }

    /** The destination holds the block now. */
    public synchronized void blockStored(long blockNumber, MD5Value checksum) throws IOException {
        pending.remove(checksum);
        getManifest().addBlock(blockNumber, checksum);
        Map<MD5Value, Long> map = getBlocks();
        if (!map.containsKey(checksum)) {
            map.put(checksum, blockNumber);
        }
    }

    /** The destination did not take the blocks handed out; their numbers are read again from the manifest. */
    public synchronized void clearPending() throws IOException {
        pending.clear();
        blockManifest.resetBlockNumber();
    }

    @Override
    public String toString() {
        return "BlockLookupCache[" + blockManifest + ", pending=" + pending.size() + "]";
    }
}
