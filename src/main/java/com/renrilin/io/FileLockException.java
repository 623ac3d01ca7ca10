package com.renrilin.io;

import java.io.IOException;

/**
 * Thrown when a data file is held by someone else.
 */
public class FileLockException extends IOException {

    private static final long serialVersionUID = 1L;
}
