/*
 * Carries one target's BackupStats as the value of ValueMessage and adds no fields of its own.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.save.BackupStats;

/**
 * The backup stats of a target.
 */
public class BackupStatsMessage extends ValueMessage<BackupStats> {

    private static final long serialVersionUID = 7607874488956648868L;

    public BackupStatsMessage() {
    }

    public BackupStatsMessage(BackupStats stats) {
        super(stats);
    }
}
