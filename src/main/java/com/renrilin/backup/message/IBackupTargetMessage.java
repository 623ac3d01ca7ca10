package com.renrilin.backup.message;

import com.renrilin.messaging.IMessage;

/**
 * A message the archive's side (BackupSource) sends to the backup computer's side: its
 * BackupTarget's BackupTargetMessageReceiver receives it.
 */
public interface IBackupTargetMessage extends IMessage {
}
