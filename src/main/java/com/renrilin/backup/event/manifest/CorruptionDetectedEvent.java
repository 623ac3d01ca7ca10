/*
 * Immutable event reporting damage found in one entity's archive: the time it was found, how many
 * files were removed and how many bad blocks were found. The constructor hands the entity to the
 * base event and keeps the other three values exactly as given, with no range check, so zero or
 * negative counts pass through unchanged; toString prints all four for logs.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * Damage was found in an archive: damaged blocks and the files removed because of them.
 */
public class CorruptionDetectedEvent extends ABackupEntityEvent {

    private final long timestamp;

    private final int numFilesRemoved;

    private final int numBadBlocks;

    public CorruptionDetectedEvent(BackupEntity backupEntity, long timestamp, int numFilesRemoved, int numBadBlocks) {
        super(backupEntity);
        this.timestamp = timestamp;
        this.numFilesRemoved = numFilesRemoved;
        this.numBadBlocks = numBadBlocks;
    }

    /** @return when it was found */
    public long getTimestamp() {
        return timestamp;
    }

    public int getNumFilesRemoved() {
        return numFilesRemoved;
    }

    public int getNumBadBlocks() {
        return numBadBlocks;
    }

    @Override
    public String toString() {
        return "CorruptionDetectedEvent[" + getBackupEntity() + ", timestamp=" + timestamp + ", numFilesRemoved="
            + numFilesRemoved + ", numBadBlocks=" + numBadBlocks + "]";
    }
}
