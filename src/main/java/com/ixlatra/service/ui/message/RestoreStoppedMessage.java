/*
 * An event that a restore ended. It carries the source and target ids, the stats and the job
 * together, so a listener can tell which restore stopped without asking again.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;

/**
 * A restore stopped.
 */
public class RestoreStoppedMessage extends ServiceMessage {

    private static final long serialVersionUID = 1474389039941166036L;

    private long sourceId;

    private long targetId;

    /**
     * Null under the no-arg constructor, in which case toString prints null rather than failing.
     */
    private RestoreStats restoreStats;

    /**
     * The RestoreJob that ran; it may also be null under the no-arg constructor.
     */
    private RestoreJob job;

    public RestoreStoppedMessage() {
    }

    public RestoreStoppedMessage(long sourceId, long targetId, RestoreStats restoreStats, RestoreJob job) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.restoreStats = restoreStats;
        this.job = job;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    public RestoreStats getRestoreStats() {
        return restoreStats;
    }

    public RestoreJob getJob() {
        return job;
    }

    @Override
    public String toString() {
        return super.toString() + "[sourceId=" + sourceId + ", targetId=" + targetId + ", restoreStats=" + restoreStats + ", job=" + job + "]";
    }
}
