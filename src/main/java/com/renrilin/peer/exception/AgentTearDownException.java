package com.renrilin.peer.exception;

/**
 * An agent failed to let go of an ended session.
 */
public class AgentTearDownException extends PeerException {

    private static final long serialVersionUID = 5271893106128743003L;

    public AgentTearDownException(String message, Throwable cause) {
        super(message, cause);
    }
}
