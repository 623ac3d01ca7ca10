/*
 * Records corruption found and removed in the archive one source keeps at one destination, as an
 * alert that never expires. Its guid holds both ids, so each source and destination pair has one
 * alert identity.
 */
package com.ixlatra.common.alert;

/**
 * Sent to the authority when corruption was found, and removed, in the archive one source keeps
 * at one destination.
 */
public class BackupArchiveCorruptionAlert extends AAlert {

    private static final long serialVersionUID = 1L;

    private final long sourceId;
    private final long targetId;
    private final long timestamp;
    private final long numFilesRemoved;
    private final long numBadBlocks;

    public BackupArchiveCorruptionAlert(long sourceId, long targetId, long timestamp, long numFilesRemoved, long numBadBlocks) {
        // For example, source 12 and target 34 give the id "12-34" and the guid
        // "com.ixlatra.common.alert.BackupArchiveCorruptionAlert|12-34". Long.MAX_VALUE keeps
        // isExpired false.
        super(sourceId + "-" + targetId, Long.MAX_VALUE);
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.timestamp = timestamp;
        this.numFilesRemoved = numFilesRemoved;
        this.numBadBlocks = numBadBlocks;
    }

    @Override
    public String toString() {
        return super.toString() + "[sourceId=" + sourceId + ", targetId=" + targetId + ", timestamp=" + timestamp
                + ", numFilesRemoved=" + numFilesRemoved + ", numBadBlocks=" + numBadBlocks + "]";
    }
}
