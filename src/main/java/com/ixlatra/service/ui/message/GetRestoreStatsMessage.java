/*
 * Names one restore by its pair of ids, source and target, whose stats the client wants; toString
 * prints both ids.
 */
package com.ixlatra.service.ui.message;

/**
 * Asks for the stats of the restore between a source and a target.
 */
public class GetRestoreStatsMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = -1464654762522218860L;

    /**
     * Both ids stay 0 under the no-arg constructor, so a request built that way names the pair 0
     * and 0.
     */
    private long sourceId;

    private long targetId;

    public GetRestoreStatsMessage() {
    }

    public GetRestoreStatsMessage(long sourceId, long targetId) {
        this.sourceId = sourceId;
        this.targetId = targetId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    @Override
    public String toString() {
        return super.toString() + "[sourceId=" + sourceId + ", targetId=" + targetId + "]";
    }
}
