package com.ixlatra.service.backup;

import com.renrilin.watcher.ISystemCheck;

/**
 * Runs every minute: queues the restores again, so a restore job waiting for its resume time (a
 * pause, or the delay after an error) starts once that time has come.
 */
public class RestoreCheck implements ISystemCheck {

    private final BackupController backup;

    public RestoreCheck(BackupController backup) {
        this.backup = backup;
    }

    public long getDelay() {
        return 60000L; // 1 minute
    }

    public boolean performCheck() {
        if (backup.isSetUp()) {
            backup.queueRestore();
        }
        return true;
    }
}
