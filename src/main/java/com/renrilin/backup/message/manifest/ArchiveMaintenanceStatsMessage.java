/*
 * Reports the archive's maintenance state, or its cancellation, from the archive's side to the
 * backup computer's side as an IBackupTargetMessage.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.messaging.message.Message;

/**
 * The state of the archive's maintenance, null when it was cancelled.
 */
public class ArchiveMaintenanceStatsMessage extends Message implements IBackupTargetMessage {

    private static final long serialVersionUID = -5263872122800232848L;

    private ArchiveMaintenanceStats stats;

    public ArchiveMaintenanceStatsMessage() {
    }

    public ArchiveMaintenanceStatsMessage(ArchiveMaintenanceStats stats) {
        this.stats = stats;
    }

    /**
     * Returns null after the no-argument constructor too, so a message built that way reads as a
     * cancellation.
     */
    public ArchiveMaintenanceStats getStats() {
        return stats;
    }
}
