package com.renrilin.tree;

import java.util.List;

/**
 * A tree that may have several roots.
 *
 * @param <V> the type of the value stored at each vertex.
 */
public interface Forest<V> extends Tree<V> {

    List<Integer> getTreeRoots();

    /**
     * Makes the vertex the root of its own tree.
     *
     * @return the id of its previous parent.
     */
    int makeTreeRoot(int id) throws TreeException;

    void addTreeRoot(int id, V data) throws TreeException;
}
