package com.renrilin.backup;

import java.io.Serializable;

/**
 * Names one backup: the source computer whose files are backed up and the target computer that
 * holds them.
 */
public class BackupId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long sourceGuid;

    private final long targetGuid;

    public BackupId(long sourceGuid, long targetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    /** Two ids of the same source and target are equal (the work queues are kept by id). */
    @Override
    public boolean equals(Object o) {
        return o instanceof BackupId && ((BackupId) o).sourceGuid == sourceGuid && ((BackupId) o).targetGuid == targetGuid;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(sourceGuid) * 31 + Long.hashCode(targetGuid);
    }

    /** For example source 12, target 34 gives "12>34". */
    @Override
    public String toString() {
        return sourceGuid + ">" + targetGuid;
    }
}
