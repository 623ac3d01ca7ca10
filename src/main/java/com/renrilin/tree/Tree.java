package com.renrilin.tree;

import com.renrilin.utils.Pair;

import java.util.Set;

/**
 * A tree of vertices with int ids, each holding a value.
 *
 * @param <V> the type of the value stored at each vertex.
 */
public interface Tree<V> {

    boolean containsVertex(int id);

    void addVertex(int id, V data, Integer parent) throws TreeException;

    void moveVertex(int id, int parent) throws TreeException;

    void updateVertex(int id, V data) throws TreeException;

    void removeVertex(int id) throws TreeException;

    V getVertexValue(int id) throws TreeException;

    void visitAscending(int id, AscendingTreeVisitor<? super V> visitor) throws VertexNotFoundException;

    void visitDepthFirst(DescendingTreeVisitor<? super V> visitor);

    void visitDepthFirst(int id, DescendingTreeVisitor<? super V> visitor) throws VertexNotFoundException;

    Set<Pair<Integer, Integer>> getEdges();
}
