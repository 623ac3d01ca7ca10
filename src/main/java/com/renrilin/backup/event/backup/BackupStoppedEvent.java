/*
 * Reports a backup that stopped before completing, with the stop code and the files left to retry;
 * it pairs with BackupCompletedEvent, which carries retries but no stop code.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.event.ABackupEntityEvent;

import java.io.File;
import java.util.Collection;

/**
 * A backup to the target stopped before completing.
 */
public class BackupStoppedEvent extends ABackupEntityEvent {

    private final BackupStopCode stopReasonCode;

    /**
     * The constructor stores the reference it is given without copying it, so later changes to
     * that collection by the sender show through getRetries.
     */
    private final Collection<File> retries;

    public BackupStoppedEvent(BackupEntity backupEntity, BackupStopCode stopReasonCode, Collection<File> retries) {
        super(backupEntity);
        this.stopReasonCode = stopReasonCode;
        this.retries = retries;
    }

    public BackupStopCode getStopReasonCode() {
        return stopReasonCode;
    }

    /** @return the files left to try again */
    public Collection<File> getRetries() {
        return retries;
    }

    @Override
    public String toString() {
        return "BackupStoppedEvent[" + getBackupEntity() + ", stopReasonCode=" + stopReasonCode + ", retries="
            + retries + "]";
    }
}
