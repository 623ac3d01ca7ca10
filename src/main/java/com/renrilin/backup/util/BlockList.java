package com.renrilin.backup.util;

import com.google.common.primitives.Longs;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Block-number list arithmetic.
 */
public class BlockList {

    /**
     * @return the distinct blocks of cur that are not in prev, in cur's order; all of cur's blocks
     *         when prev is null
     */
    public static long[] getNewBlocks(long[] prev, long[] cur) {
        Set<Long> old = new HashSet<Long>(prev == null ? Longs.asList() : Longs.asList(prev));
        Set<Long> added = new LinkedHashSet<Long>();
        for (long block : cur) {
            if (!old.contains(block)) {
                added.add(block);
            }
        }
        return Longs.toArray(added);
    }
}
