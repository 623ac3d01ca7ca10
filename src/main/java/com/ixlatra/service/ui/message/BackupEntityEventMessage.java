package com.ixlatra.service.ui.message;

/**
 * Base of the news about one backup pair (source and target computer) on this service.
 */
public abstract class BackupEntityEventMessage extends ServiceMessage {

    private static final long serialVersionUID = 4065091409214974736L;

    private long sourceId;

    private long targetId;

    private boolean backupTarget;

    protected BackupEntityEventMessage() {
    }

    /**
     * @param backupTarget true if this service is the pair's source, backing up to the target
     */
    protected BackupEntityEventMessage(long sourceId, long targetId, boolean backupTarget) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.backupTarget = backupTarget;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    public boolean isBackupTarget() {
        return backupTarget;
    }

    @Override
    public String toString() {
        return super.toString() + "[sourceId=" + sourceId + ", targetId=" + targetId + ", backupTarget=" + backupTarget + "]";
    }
}
