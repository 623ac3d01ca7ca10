package com.ixlatra.service.ui.message;

import com.renrilin.backup.path.ScanStats;

/**
 * The stats of the scan of the backup selection.
 */
public class ScanStatsMessage extends ValueMessage<ScanStats> {

    private static final long serialVersionUID = -1155660914374114825L;

    public ScanStatsMessage() {
    }

    public ScanStatsMessage(ScanStats stats) {
        super(stats);
    }
}
