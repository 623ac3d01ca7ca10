package com.ixlatra.common;

import com.renrilin.backup.BackupId;

/**
 * One computer (the source) backs up to another (the target), as the authority's social network
 * tells it: the BackupId of a backup that is in use.
 */
public class TargetComputerUsage extends BackupId {

    private static final long serialVersionUID = 1L;

    public TargetComputerUsage(long sourceGuid, long targetGuid) {
        super(sourceGuid, targetGuid);
    }
}
