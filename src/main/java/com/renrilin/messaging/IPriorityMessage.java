package com.renrilin.messaging;

/**
 * Marks messages sent ahead of the normal ones queued on a connection.
 */
public interface IPriorityMessage extends IMessage {
}
