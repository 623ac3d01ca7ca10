package com.ixlatra.common.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * A message that connects a backup source and its target over a peer session; a session routes it
 * to the backup controller.
 */
public interface IPeerBackupSetupMessage extends IMessage {
}
