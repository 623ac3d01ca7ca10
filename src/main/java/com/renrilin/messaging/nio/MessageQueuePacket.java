package com.renrilin.messaging.nio;

import com.renrilin.messaging.IMessage;

import java.util.ArrayList;

/**
 * The messages one connection hands to the queue at a time.
 */
final class MessageQueuePacket {

    final MessageConnection connection;

    final ArrayList<IMessage> messages = new ArrayList<IMessage>();

    long enqueuedTime;

    MessageQueuePacket(MessageConnection connection) {
        this.connection = connection;
    }
}
