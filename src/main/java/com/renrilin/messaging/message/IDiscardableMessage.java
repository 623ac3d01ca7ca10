package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;

/**
 * Marks messages that are dropped rather than waited for when the connection is full.
 */
public interface IDiscardableMessage extends IMessage {
}
