package com.renrilin.backup.util;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.IBlockArchive;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LRUMap;

import java.io.IOException;

/**
 * A LRU cache for getting block sizes from the archive.
 */
public class BlockSizeCache {

    /**
     * Lookups are keyed by block number and hold only the length, so up to maxSize lengths are
     * kept in memory.
     */
    private static final Logger log = LoggerFactory.getLogger(FileCounterJdbcVisitor.class.getName());

    private LRUMap<Long, Integer> cache;
    private IBlockArchive archive;

    // counters
    private long hits = 0;
    private long misses = 0;

    public BlockSizeCache(IBlockArchive archive, int maxSize) {
        cache = new LRUMap<Long, Integer>(maxSize);
        this.archive = archive;
    }

    /**
     * Caches only the backupLength value instead of the entire BackupBlock object. Removed blocks are not cached.
     */
    private Integer getBackupLength(long blockNum) throws IOException {
        Integer len = cache.get(blockNum);
        if (len == null) {
            BackupBlock block = archive.getBackupBlock(blockNum);
            if (block == null) {
                // A block missing from the archive returns null and counts as neither a hit nor a
                // miss.
                return null;
            }

            // A removed block is counted as a miss but is not cached, so len stays null and every
            // later lookup of it goes back to the archive.
            if (!block.isRemoved()) {
                len = block.getBackupLength();
                cache.put(blockNum, len);
            }
            misses++;
        } else {
            hits++;
        }
        return len;
    }

    /**
     * Calculate the total length in block of the backed up file. If a block cannot be found or is removed, return null.
     */
    public Long getBackupLength(long[] blocks) throws IOException {
        Long total = 0L;

        for (long block : blocks) {
            Integer len = getBackupLength(block);
            if (len == null) {
                // One missing or removed block makes the whole total null, not a partial sum.
                return null;
            }
            total += len;
        }
        return total;
    }

    public double getHitRatio() {
        // With no lookups yet this is 0.0 / 0, which gives NaN.
        return (double) hits / (hits + misses);
    }

    public int size() {
        return cache.size();
    }
}
