package com.renrilin.backup.message.manifest.sync;

import com.renrilin.messaging.IMessage;

/**
 * A sync message the backup computer's side sends to the archive's side (its BackupSource's
 * SyncHandler receives it).
 */
public interface IBackupSourceSyncMessage extends IMessage {
}
