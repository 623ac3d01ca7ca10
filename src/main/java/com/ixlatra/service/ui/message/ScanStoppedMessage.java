/*
 * An event that a scan of the backup selection stopped, carrying the ScanStats of that moment as
 * its value.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.path.ScanStats;

/**
 * A scan of the backup selection stopped.
 */
public class ScanStoppedMessage extends ValueMessage<ScanStats> {

    private static final long serialVersionUID = -669657057525612551L;

    public ScanStoppedMessage() {
    }

    public ScanStoppedMessage(ScanStats stats) {
        super(stats);
    }
}
