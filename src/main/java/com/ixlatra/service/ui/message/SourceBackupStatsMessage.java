/*
 * Carries one source's BackupStats as the single value of a ValueMessage; getValue returns it, and
 * toString prints it in brackets.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.save.BackupStats;

/**
 * The backup stats of a source.
 */
public class SourceBackupStatsMessage extends ValueMessage<BackupStats> {

    private static final long serialVersionUID = -6363679625080156601L;

    public SourceBackupStatsMessage() {
    }

    public SourceBackupStatsMessage(BackupStats stats) {
        super(stats);
    }
}
