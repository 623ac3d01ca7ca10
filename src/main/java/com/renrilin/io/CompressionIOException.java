package com.renrilin.io;

import java.io.IOException;

/**
 * Compressed bytes could not be read back.
 */
public class CompressionIOException extends IOException {

    private static final long serialVersionUID = 1L;

    public CompressionIOException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
