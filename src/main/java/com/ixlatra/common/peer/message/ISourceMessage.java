package com.ixlatra.common.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * A message sent by a backup source (the computer backing up) to a peer; a session routes it to
 * the service's peer controller.
 */
public interface ISourceMessage extends IMessage {
}
