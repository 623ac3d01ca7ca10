/*
 * Gives the peer layer's exceptions one type to catch, built from a message alone or with the
 * cause that led to it.
 */
package com.renrilin.peer.exception;

import com.renrilin.exception.DebugException;

/**
 * Base of the peer layer's failures.
 */
public class PeerException extends DebugException {

    private static final long serialVersionUID = -6385208311394440815L;

    public PeerException(String message) {
        super(message);
    }

    public PeerException(String message, Throwable cause) {
        super(message, cause);
    }
}
