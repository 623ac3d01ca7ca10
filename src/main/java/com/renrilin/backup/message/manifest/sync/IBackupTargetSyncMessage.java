package com.renrilin.backup.message.manifest.sync;

import com.renrilin.messaging.IMessage;

/**
 * A sync message the archive's side sends to the backup computer's side (its BackupTarget's
 * SyncHandler receives it).
 */
public interface IBackupTargetSyncMessage extends IMessage {
}
