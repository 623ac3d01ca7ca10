/*
 * Builds a SimpleForest from edges, reshapes it by adding, rooting, moving and removing vertices,
 * and checks its roots, an ascending visit, and that its edge set rebuilds an equal forest.
 */
package com.renrilin.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renrilin.utils.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SimpleForestTest {

    @Test
    void buildAddMoveRemoveAndRebuildFromEdges() throws Exception {
        // The edge to 2 comes before 1 is made a root, yet the build succeeds, and the roots are
        // listed as 1, 3.
        SimpleForest<String> forest = new SimpleForest.Builder<String>()
                .edge(1, 2).edge(null, 1).edge(null, 3).build();
        assertEquals(List.of(1, 3), forest.getTreeRoots());

        forest.addTreeRoot(5, "five");
        forest.addVertex(6, "six", 5);
        // makeTreeRoot returns the former parent of 2, which is 1.
        assertEquals(1, forest.makeTreeRoot(2));
        forest.moveVertex(3, 6);
        forest.removeVertex(1);
        // Roots 1, 3, 5, 2 become 5, 2 once 3 moves under 6 and 1 is removed.
        assertEquals(List.of(5, 2), forest.getTreeRoots());

        List<Integer> up = new ArrayList<>();
        forest.visitAscending(3, (id, data) -> up.add(id));
        assertEquals(List.of(3, 6, 5), up);

        Set<Pair<Integer, Integer>> edges = forest.getEdges();
        // A root appears in the edge set with -1 as its parent.
        assertEquals(Set.of(new Pair<>(-1, 5), new Pair<>(5, 6), new Pair<>(6, 3), new Pair<>(-1, 2)), edges);
        SimpleForest<String> copy = new SimpleForest.Builder<String>().edges(edges).build();
        assertEquals(edges, copy.getEdges());
    }
}
