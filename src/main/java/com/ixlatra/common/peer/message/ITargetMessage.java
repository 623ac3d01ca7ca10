package com.ixlatra.common.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * A message sent by a backup target (the destination computer) to a peer; a session routes it to
 * the service's peer controller.
 */
public interface ITargetMessage extends IMessage {
}
