package com.renrilin.backup.message;

import com.renrilin.messaging.IMessage;

/**
 * A message the backup computer's side (BackupTarget) sends to the archive's side: its
 * BackupSource receives it.
 */
public interface IBackupSourceMessage extends IMessage {
}
