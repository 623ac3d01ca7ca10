package com.ixlatra.common;

import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.io.CopyJob;

import java.util.List;

/**
 * Moves the archive one source keeps at one destination to another folder: the copy job the UI
 * asks for (MoveJobRequestMessage). BackupController adds the task (the archive folder into the new
 * location, CopyJob.Option.MOVE), and when the copy is done points the config at the new location
 * and deletes the old archive if the old archive retention is CONFLICT_OVERWRITE.
 */
public class SourceManifestCopyJob extends CopyJob {

    private static final long serialVersionUID = 1L;

    private final long sourceGuid;
    private final long targetGuid;
    private final CopyJob.Option oldArchiveRetention;

    /** The archive's properties, read when the move was set up. */
    private BackupServerProperties sourceManifestProperties;

    /**
     * @param oldArchiveRetention CONFLICT_OVERWRITE to delete the old archive once moved, else it is kept
     */
    public SourceManifestCopyJob(long sourceGuid, long targetGuid, CopyJob.Option oldArchiveRetention) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
        this.oldArchiveRetention = oldArchiveRetention;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public CopyJob.Option getOldArchiveRetention() {
        return oldArchiveRetention;
    }

    /**
     * @return the folder the archive is moved into, or null before the task is added
     */
    public String getDestination() {
        final List<CopyTask> tasks = getTasks();
        return tasks.isEmpty() ? null : tasks.get(0).getDestination();
    }

    public void setSourceManifestProperties(BackupServerProperties sourceManifestProperties) {
        this.sourceManifestProperties = sourceManifestProperties;
    }

    @Override
    public String toString() {
        return super.toString() + "[sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid + ", oldArchiveRetention="
                + oldArchiveRetention + ", sourceManifestProperties=" + (sourceManifestProperties != null) + "]";
    }
}
