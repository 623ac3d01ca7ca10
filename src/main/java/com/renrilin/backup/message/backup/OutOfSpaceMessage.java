/*
 * Sent from the archive's side to the backup computer's side. A single type covers both states,
 * and only the nullness of its one field tells them apart.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.messaging.message.Message;

/**
 * The archive ran out of space (the stats), or has space again (null).
 */
public class OutOfSpaceMessage extends Message implements IBackupTargetMessage {

    private static final long serialVersionUID = -636127719817114687L;

    private OutOfSpaceStats outOfSpaceStats;

    public OutOfSpaceMessage() {
    }

    public OutOfSpaceMessage(OutOfSpaceStats outOfSpaceStats) {
        this.outOfSpaceStats = outOfSpaceStats;
    }

    /**
     * Returns null both in the has-space-again case and after the no-argument constructor, so a
     * receiver cannot tell these two apart.
     */
    public OutOfSpaceStats getOutOfSpaceStats() {
        return outOfSpaceStats;
    }
}
