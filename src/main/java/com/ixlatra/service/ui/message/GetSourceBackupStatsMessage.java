package com.ixlatra.service.ui.message;

/**
 * Asks for the backup stats of a source, or of all sources for 0.
 */
public class GetSourceBackupStatsMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 3103675486114787565L;

    private long sourceId;

    public GetSourceBackupStatsMessage() {
    }

    public GetSourceBackupStatsMessage(long sourceId) {
        this.sourceId = sourceId;
    }

    public long getSourceId() {
        return sourceId;
    }

    @Override
    public String toString() {
        return super.toString() + "[sourceId=" + sourceId + "]";
    }
}
