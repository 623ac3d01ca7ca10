/*
 * Immutable event carrying the current ScanStats; unlike the entity events it implements
 * IBackupEvent directly and names no backup entity.
 */
package com.renrilin.backup.event.scan;

import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.path.ScanStats;

/**
 * The scan stats changed.
 */
public class ScanStatsChangedEvent implements IBackupEvent {

    private final ScanStats scanStats;

    public ScanStatsChangedEvent(ScanStats scanStats) {
        this.scanStats = scanStats;
    }

    public ScanStats getScanStats() {
        return scanStats;
    }

    @Override
    public String toString() {
        return "ScanStatsChangedEvent[" + scanStats + "]";
    }
}
