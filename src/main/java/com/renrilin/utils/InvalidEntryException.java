/*
 * A checked exception that carries a message and no cause.
 */
package com.renrilin.utils;

public class InvalidEntryException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidEntryException(String msg) {
        super(msg);
    }
}
