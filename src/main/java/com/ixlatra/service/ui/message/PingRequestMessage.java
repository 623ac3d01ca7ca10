/*
 * A round-trip check: the text sent here is what the service should return in a
 * PingResponseMessage.
 */
package com.ixlatra.service.ui.message;

/**
 * Asks the service to answer with the same text.
 */
public class PingRequestMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 1425073634203725847L;

    /**
     * May be null; toString then prints the word null.
     */
    private String message;

    public PingRequestMessage() {
    }

    public PingRequestMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return super.toString() + "[message=" + message + "]";
    }
}
