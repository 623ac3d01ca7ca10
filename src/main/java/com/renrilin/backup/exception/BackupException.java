package com.renrilin.backup.exception;

/**
 * A backup entity could not be created or set up.
 */
public class BackupException extends Exception {

    private static final long serialVersionUID = 1L;

    public BackupException(String message, Throwable cause) {
        super(message, cause);
    }
}
