package com.ixlatra.service.ui.message;

/**
 * Asks for the backup stats of a target, or of all targets for 0.
 */
public class GetBackupStatsMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 8484847942765200441L;

    private long targetId;

    public GetBackupStatsMessage() {
    }

    public GetBackupStatsMessage(long targetId) {
        this.targetId = targetId;
    }

    public long getTargetId() {
        return targetId;
    }

    @Override
    public String toString() {
        return super.toString() + "[targetId=" + targetId + "]";
    }
}
