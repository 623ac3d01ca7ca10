/*
 * Checks that SimpleTree builds from edges, and follows updating, adding, moving and removing
 * vertices through ascending and depth-first visits. It also checks that building rejects two
 * roots or a cycle, and that adding, moving and visiting reject an invalid vertex or parent.
 */
package com.renrilin.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renrilin.utils.Pair;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SimpleTreeTest {

    @Test
    void buildAddMoveRemoveAndVisit() throws Exception {
        // Root 1 has children 2 and 3, and 4 sits under 2; moving 2 under 3 gives the chain 1, 3,
        // 2, 4, 5.
        SimpleTree<String> tree = new SimpleTree.Builder<String>().edge(1, 2).edge(1, 3).edge(2, 4).build();
        tree.updateVertex(4, "four");
        tree.addVertex(5, "five", 4);
        tree.moveVertex(2, 3);

        List<String> up = new ArrayList<>();
        tree.visitAscending(5, (id, data) -> up.add(id + "=" + data));
        // Vertices given no data report null.
        assertEquals(List.of("5=five", "4=four", "2=null", "3=null", "1=null"), up);

        List<String> down = new ArrayList<>();
        tree.visitDepthFirst(new DescendingTreeVisitor<String>() {
            public void preChildVisit(int id, String data) {
                down.add("+" + id);
            }

            public void postChildVisit(int id, String data) {
                down.add("-" + id);
            }
        });
        // Each vertex gets "+" before its children are visited and "-" after them, so the nesting
        // shows as a mirror.
        assertEquals(List.of("+1", "+3", "+2", "+4", "+5", "-5", "-4", "-2", "-3", "-1"), down);

        // Removing 2 also removes its subtree 4 and 5.
        tree.removeVertex(2);
        assertFalse(tree.containsVertex(5));
        assertEquals(List.of(3), tree.getVertexChildrenIDs(1));
        assertEquals(List.of(), tree.getVertexChildrenIDs(3));
        // The parent 2 no longer exists, so the add is refused.
        assertThrows(TreeException.class, () -> tree.addVertex(6, "x", 2));
    }

    @Test
    void buildRejectsTwoRootsAndUnknownVertex() throws Exception {
        // Vertices 1 and 3 would both be roots.
        assertThrows(MalformedTreeException.class, () -> new SimpleTree.Builder<String>().edge(1, 2).edge(3, 4).build());
        SimpleTree<String> tree = new SimpleTree.Builder<String>().edge(1, 2).build();
        assertThrows(VertexNotFoundException.class, () -> tree.visitAscending(9, (id, data) -> { }));
        // A null parent asks for a second root while 1 is still the root.
        assertThrows(TreeException.class, () -> tree.addVertex(3, "x", null));
        assertThrows(TreeException.class, () -> tree.moveVertex(1, 2)); // under its own child
        // Removing the root empties the tree, so a new root is accepted next.
        tree.removeVertex(1);
        tree.addVertex(3, "new root", null);
        // 3 and 4 are parents of each other, which the build rejects as malformed.
        assertThrows(MalformedTreeException.class, () -> new SimpleTree.Builder<String>().edge(1, 2).edge(3, 4).edge(4, 3).build());

        SimpleTree<String> rooted = new SimpleTree.Builder<String>().edge(new Pair<Integer, Integer>(null, 1)).edge(1, 2).build();
        List<Integer> up = new ArrayList<>();
        rooted.visitAscending(2, (id, data) -> up.add(id));
        // The explicit null-parent edge shows as -1 at the top of the ascending visit, unlike the
        // tree built at 588, which ends at 1.
        assertEquals(List.of(2, 1, -1), up);
    }
}
