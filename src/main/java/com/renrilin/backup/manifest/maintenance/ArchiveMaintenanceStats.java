package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.CompactStats;

import java.io.Serializable;

/**
 * The state of one run of archive maintenance (or of the upkeep of a target's block cache):
 * whether it still runs, the archive's reduce state and whether the run changed it, and the
 * outcome of compacting the file manifest.
 */
public class ArchiveMaintenanceStats implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long startTimestamp;

    private long stopTimestamp;

    private boolean running = true;

    private BackupArchiveProperties.ReduceState reduceState;

    private boolean reduceStateChanged;

    private CompactStats compactStats;

    /**
     * A run that starts now.
     *
     * @param reduceState the archive's reduce state at the start, null if not known
     */
    public ArchiveMaintenanceStats(BackupArchiveProperties.ReduceState reduceState) {
        this.startTimestamp = System.currentTimeMillis();
        this.reduceState = reduceState;
    }

    public boolean isRunning() {
        return running;
    }

    /** Ends the run. */
    public void stopped() {
        running = false;
        stopTimestamp = System.currentTimeMillis();
    }

    public BackupArchiveProperties.ReduceState getReduceState() {
        return reduceState;
    }

    /** Records the archive's reduce state; a different one than before marks it changed. */
    public void setReduceState(BackupArchiveProperties.ReduceState reduceState) {
        if (reduceState != this.reduceState) {
            reduceStateChanged = true;
        }
        this.reduceState = reduceState;
    }

    /** @return true if the run changed the reduce state, so the target must validate again */
    public boolean isReduceStateChanged() {
        return reduceStateChanged;
    }

    /** @return the outcome of compacting, null if the run did not compact */
    public CompactStats getCompactStats() {
        return compactStats;
    }

    public void setCompactStats(CompactStats compactStats) {
        this.compactStats = compactStats;
    }

    @Override
    public String toString() {
        return "ArchiveMaintenanceStats[running=" + running + ", reduceState=" + reduceState + ", reduceStateChanged="
            + reduceStateChanged + ", compactStats=" + compactStats + ", start=" + startTimestamp + ", stop="
            + stopTimestamp + "]";
    }
}
