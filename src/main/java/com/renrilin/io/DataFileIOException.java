package com.renrilin.io;

import java.io.IOException;

/**
 * An I/O failure on a data file, with the file named in the message.
 */
public class DataFileIOException extends IOException {

    private static final long serialVersionUID = 1L;

    public DataFileIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
