package com.renrilin.peer.exception;

/**
 * A remote peer was asked to take a connect state that its current state does not allow.
 */
public class InvalidConnectStateException extends PeerException {

    private static final long serialVersionUID = -1482201316470937719L;

    public InvalidConnectStateException(String message) {
        super(message);
    }
}
