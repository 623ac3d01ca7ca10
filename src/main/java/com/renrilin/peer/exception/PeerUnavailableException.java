package com.renrilin.peer.exception;

/**
 * The remote peer has no open session to send on.
 */
public class PeerUnavailableException extends PeerException {

    private static final long serialVersionUID = 3160472587402170911L;

    public PeerUnavailableException() {
        super("Remote peer is not connected");
    }
}
