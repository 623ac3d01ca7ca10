package com.renrilin.tree;

/**
 * Visits a tree depth-first, called for each vertex before and after its children.
 *
 * @param <T> the type of the value stored at each vertex.
 */
public interface DescendingTreeVisitor<T> {

    void preChildVisit(int id, T data);

    void postChildVisit(int id, T data);
}
