package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;

/**
 * Base of the answers to the BackupQueryRequests: the query data (with its error code) and what
 * was found.
 */
public abstract class BackupQueryResult<T> extends ValueMessage<T> {

    private static final long serialVersionUID = -7493725858638294433L;

    private BackupQueryData backupQueryData;

    protected BackupQueryResult() {
    }

    protected BackupQueryResult(BackupQueryData backupQueryData, T result) {
        super(result);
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
