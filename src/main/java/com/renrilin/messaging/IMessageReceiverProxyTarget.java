package com.renrilin.messaging;

/**
 * Marks application objects that take responses to the requests they send.
 */
public interface IMessageReceiverProxyTarget {
}
