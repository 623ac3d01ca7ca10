/*
 * The checked failure of messaging; MessagingClosed and MessageDiscardedException narrow it to a
 * closed transport or a dropped message.
 */
package com.renrilin.messaging;

public class MessageException extends Exception {

    private static final long serialVersionUID = 2894130553474421695L;

    public MessageException() {
    }

    public MessageException(String message) {
        super(message);
    }

    public MessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
