package com.renrilin.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * The messages of the identify handshake that opens every peer session.
 */
public interface IIdentifierMessage extends IMessage {
}
