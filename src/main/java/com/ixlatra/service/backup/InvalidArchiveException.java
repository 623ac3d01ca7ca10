package com.ixlatra.service.backup;

/**
 * A folder holds archive properties but is not a valid archive (its name is not its guid).
 */
public class InvalidArchiveException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidArchiveException(String message) {
        super(message);
    }
}
