/*
 * Takes received messages one call at a time; MessageReceiverProxy implements it to route each
 * message.
 */
package com.renrilin.messaging;

public interface IMessageReceiver {

    void receiveMessage(IMessage message);
}
