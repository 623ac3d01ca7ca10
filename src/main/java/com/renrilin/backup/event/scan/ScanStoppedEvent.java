/*
 * Immutable event for the end of a full scan of the backup paths, implementing IBackupEvent
 * without an entity: the completed flag tells a finished scan from a stopped one, and the
 * ScanStats hold the scan's figures.
 */
package com.renrilin.backup.event.scan;

import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.path.ScanStats;

/**
 * A full scan of the backup paths stopped, completed or not.
 */
public class ScanStoppedEvent implements IBackupEvent {

    private final boolean completed;

    private final ScanStats scanStats;

    public ScanStoppedEvent(boolean completed, ScanStats scanStats) {
        this.completed = completed;
        this.scanStats = scanStats;
    }

    public boolean isCompleted() {
        return completed;
    }

    public ScanStats getScanStats() {
        return scanStats;
    }

    @Override
    public String toString() {
        return "ScanStoppedEvent[completed=" + completed + ", scanStats=" + scanStats + "]";
    }
}
