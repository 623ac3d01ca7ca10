package com.renrilin.tree;

/**
 * Thrown when a set of edges does not form a well-formed tree.
 */
public class MalformedTreeException extends TreeException {

    private static final long serialVersionUID = 1L;

    public MalformedTreeException(String msg) {
        super(msg);
    }
}
