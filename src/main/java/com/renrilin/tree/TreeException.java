package com.renrilin.tree;

/**
 * Thrown when a tree operation cannot be carried out.
 */
public class TreeException extends Exception {

    private static final long serialVersionUID = 1L;

    public TreeException(String msg) {
        super(msg);
    }

    public TreeException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
