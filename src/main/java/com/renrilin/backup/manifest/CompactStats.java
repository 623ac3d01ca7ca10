package com.renrilin.backup.manifest;

import java.io.Serializable;

/**
 * The outcome of compacting an archive's file manifest, as archive maintenance reports it and the
 * archive properties keep it for reporting.
 */
public class CompactStats implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long timestamp;

    private final long lengthBefore;

    private final long lengthAfter;

    private final int numEntriesBefore;

    private final int numEntriesAfter;

    /**
     * @param lengthBefore the bytes of the file manifest and its histories before compacting
     * @param numEntriesBefore its records (removed ones too) before compacting
     */
    public CompactStats(long lengthBefore, long lengthAfter, int numEntriesBefore, int numEntriesAfter) {
        this.timestamp = System.currentTimeMillis();
        this.lengthBefore = lengthBefore;
        this.lengthAfter = lengthAfter;
        this.numEntriesBefore = numEntriesBefore;
        this.numEntriesAfter = numEntriesAfter;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getLengthBefore() {
        return lengthBefore;
    }

    public long getLengthAfter() {
        return lengthAfter;
    }

    public int getNumEntriesBefore() {
        return numEntriesBefore;
    }

    public int getNumEntriesAfter() {
        return numEntriesAfter;
    }

    @Override
    public String toString() {
        return "CompactStats[length " + lengthBefore + " -> " + lengthAfter + ", entries " + numEntriesBefore + " -> "
            + numEntriesAfter + "]";
    }
}
