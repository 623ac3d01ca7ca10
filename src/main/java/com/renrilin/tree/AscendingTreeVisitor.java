package com.renrilin.tree;

/**
 * Visits a vertex and then each of its ancestors up to the root.
 *
 * @param <T> the type of the value stored at each vertex.
 */
public interface AscendingTreeVisitor<T> {

    void visit(int id, T data);
}
