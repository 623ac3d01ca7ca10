package com.renrilin.backup.event.scan;

import com.renrilin.backup.event.IBackupEvent;

/**
 * A full scan of the backup paths started.
 */
public class ScanStartedEvent implements IBackupEvent {

    public ScanStartedEvent() {
    }
}
