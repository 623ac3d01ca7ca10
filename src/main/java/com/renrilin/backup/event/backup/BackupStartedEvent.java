/*
 * Reports the start of a backup with the file and byte counts it plans to handle; both are fixed
 * when the event is built and only read back through the getters.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * A backup to the target started, with what it has to do.
 */
public class BackupStartedEvent extends ABackupEntityEvent {

    private final int numFilesTodo;

    /**
     * Held as a long because a byte total past 2,147,483,647 (about 2 GiB) would overflow an int,
     * while the file count stays an int.
     */
    private final long numBytesTodo;

    public BackupStartedEvent(BackupEntity backupEntity, int numFilesTodo, long numBytesTodo) {
        super(backupEntity);
        this.numFilesTodo = numFilesTodo;
        this.numBytesTodo = numBytesTodo;
    }

    public int getNumFilesTodo() {
        return numFilesTodo;
    }

    public long getNumBytesTodo() {
        return numBytesTodo;
    }

    @Override
    public String toString() {
        return "BackupStartedEvent[" + getBackupEntity() + ", numFilesTodo=" + numFilesTodo + ", numBytesTodo="
            + numBytesTodo + "]";
    }
}
