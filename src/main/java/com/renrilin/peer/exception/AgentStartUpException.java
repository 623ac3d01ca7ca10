package com.renrilin.peer.exception;

/**
 * An agent could not start on a new session; the session is then closed.
 */
public class AgentStartUpException extends PeerException {

    private static final long serialVersionUID = -3120318563180880513L;

    public AgentStartUpException(String message, Throwable cause) {
        super(message, cause);
    }
}
