package com.renrilin.messaging;

/**
 * The session's transport is closed.
 */
public class MessagingClosed extends MessageException {

    private static final long serialVersionUID = -4178935511206740291L;
}
