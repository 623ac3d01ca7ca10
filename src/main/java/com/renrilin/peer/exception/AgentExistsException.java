package com.renrilin.peer.exception;

/**
 * A peer already has an agent of that class.
 */
public class AgentExistsException extends PeerException {

    private static final long serialVersionUID = 8902738466209475522L;

    public AgentExistsException(String message) {
        super(message);
    }
}
