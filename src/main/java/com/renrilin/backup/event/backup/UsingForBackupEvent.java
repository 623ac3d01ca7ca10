package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * The backup started or stopped being used for backups (else it only serves restores).
 */
public class UsingForBackupEvent extends ABackupEntityEvent {

    private final boolean using;

    public UsingForBackupEvent(BackupEntity backupEntity, boolean using) {
        super(backupEntity);
        this.using = using;
    }

    /** @return true when now used for backups */
    public boolean isUsing() {
        return using;
    }

    @Override
    public String toString() {
        return "UsingForBackupEvent[" + getBackupEntity() + ", using=" + using + "]";
    }
}
