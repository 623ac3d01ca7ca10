package com.renrilin.tree;

/**
 * Thrown when a requested vertex is not in the tree.
 */
public class VertexNotFoundException extends TreeException {

    private static final long serialVersionUID = 1L;

    public VertexNotFoundException(String msg) {
        super(msg);
    }
}
