package com.ixlatra.service.ui.message;

/**
 * Asks for a copy job by id, or, without an id, for the archive copy jobs of a source and target.
 */
public class CopyJobRequestMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = -2693356154616642890L;

    private Long jobId;

    private long sourceGuid;

    private long targetGuid;

    public CopyJobRequestMessage() {
    }

    public CopyJobRequestMessage(Long jobId, long sourceGuid, long targetGuid) {
        this.jobId = jobId;
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    public Long getJobId() {
        return jobId;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    @Override
    public String toString() {
        return super.toString() + "[jobId=" + jobId + ", sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid + "]";
    }
}
