package com.renrilin.nio.net;

import java.io.IOException;

/**
 * Writing to a connection that is closed.
 */
public class DisconnectedException extends IOException {

    private static final long serialVersionUID = -6521983542406313787L;

    public DisconnectedException(String message, Throwable cause) {
        super(message, cause);
    }
}
