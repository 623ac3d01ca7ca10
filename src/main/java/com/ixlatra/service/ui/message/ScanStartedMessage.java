/*
 * An event that a scan of the backup selection began, carrying the ScanStats of that moment as its
 * value.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.path.ScanStats;

/**
 * A scan of the backup selection started.
 */
public class ScanStartedMessage extends ValueMessage<ScanStats> {

    private static final long serialVersionUID = -4718007060527608322L;

    public ScanStartedMessage() {
    }

    public ScanStartedMessage(ScanStats stats) {
        super(stats);
    }
}
