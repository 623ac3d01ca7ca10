/*
 * Carries one restore's RestoreStats as the single value of a ValueMessage.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreStats;

/**
 * The stats of a restore.
 */
public class RestoreStatsMessage extends ValueMessage<RestoreStats> {

    private static final long serialVersionUID = -316356820202255663L;

    public RestoreStatsMessage() {
    }

    public RestoreStatsMessage(RestoreStats stats) {
        super(stats);
    }
}
