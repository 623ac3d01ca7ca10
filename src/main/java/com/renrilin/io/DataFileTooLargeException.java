package com.renrilin.io;

/**
 * Thrown when a write fails because the disk is full or the file reached its size limit.
 */
public class DataFileTooLargeException extends DataFileIOException {

    private static final long serialVersionUID = 1L;

    public DataFileTooLargeException(String message, Throwable cause) {
        super(message, cause);
    }
}
