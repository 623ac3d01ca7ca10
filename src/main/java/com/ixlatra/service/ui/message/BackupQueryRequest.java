package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;

/**
 * Base of the queries into a backup (restore browsing); the answer comes by broadcast, as a
 * BackupQueryResult carrying the same query data.
 */
public abstract class BackupQueryRequest extends ServiceRequestMessage {

    private static final long serialVersionUID = -7504184260628244298L;

    private BackupQueryData backupQueryData;

    protected BackupQueryRequest() {
    }

    protected BackupQueryRequest(BackupQueryData backupQueryData) {
        this.backupQueryData = backupQueryData;
    }

    public BackupQueryData getBackupQueryData() {
        return backupQueryData;
    }

    @Override
    public String toString() {
        return super.toString() + "[" + backupQueryData + "]";
    }
}
