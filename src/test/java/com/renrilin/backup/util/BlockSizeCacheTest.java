/*
 * Checks that BlockSizeCache adds up the stored lengths of the listed blocks of a
 * MultiBlockArchive, and that it yields null when any listed block was never added or has been
 * removed.
 */
package com.renrilin.backup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renrilin.backup.manifest.MultiBlockArchive;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockSizeCacheTest {

    @Test
    void sumsStoredLengthsAndGivesNullForAMissingOrRemovedBlock(@TempDir File dir) throws Exception {
        MultiBlockArchive archive = new MultiBlockArchive(dir.getPath(), 100000000000001L);
        archive.open();
        long a = archive.addBlock(new byte[10]);
        long b = archive.addBlock(new byte[25]);
        long c = archive.addBlock(new byte[5]);
        long d = archive.addBlock(new byte[7]);
        archive.removeBlock(d);
        BlockSizeCache cache = new BlockSizeCache(archive, 2);

        // 10 + 25 + 5 = 40 for blocks a, b and c.
        assertEquals(40L, cache.getBackupLength(new long[] { a, b, c }));
        // d + 1 was never handed out by addBlock.
        assertNull(cache.getBackupLength(new long[] { a, d + 1 }));
        // d was added and then removed before the cache was built.
        assertNull(cache.getBackupLength(new long[] { a, d }));
        archive.close();
    }
}
