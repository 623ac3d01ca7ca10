package com.renrilin.messaging;

/**
 * A discardable message was dropped because the connection was full.
 */
public class MessageDiscardedException extends MessageException {

    private static final long serialVersionUID = 7390641853097311522L;
}
