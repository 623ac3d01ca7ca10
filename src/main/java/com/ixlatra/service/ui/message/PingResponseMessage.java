package com.ixlatra.service.ui.message;

/**
 * The answer to a PingRequestMessage: its text.
 */
public class PingResponseMessage extends ValueMessage<String> {

    private static final long serialVersionUID = 5819836849693537799L;

    public PingResponseMessage() {
    }

    public PingResponseMessage(String message) {
        super(message);
    }
}
