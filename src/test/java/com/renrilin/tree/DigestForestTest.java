/*
 * Checks that two DigestForests built the same way have the same digest. A change of vertex data,
 * an added vertex or a move changes the digest, and undoing the data change or the addition
 * restores it exactly. The second test checks that vertex ids beyond one byte take part in the
 * digest.
 */
package com.renrilin.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DigestForestTest {

    private static Digestable data(String digest) {
        // Each vertex's data reports a fixed digest string.
        return () -> digest;
    }

    private static DigestForest<Digestable> build() throws TreeException {
        // A null parent makes a root, so the forest has roots 1 and 3, with 2 under 1.
        DigestForest<Digestable> forest = new DigestForest.Builder<Digestable>().edge(null, 1).edge(1, 2).edge(null, 3).build();
        forest.updateVertex(2, data("a"));
        return forest;
    }

    @Test
    void equalForestsHaveEqualDigestsAndChangesShow() throws Exception {
        DigestForest<Digestable> one = build();
        DigestForest<Digestable> two = build();
        assertEquals(one.getDigest(), two.getDigest());

        String before = one.getDigest();
        one.updateVertex(2, data("b"));
        assertNotEquals(before, one.getDigest());
        one.updateVertex(2, data("a"));
        assertEquals(before, one.getDigest());

        one.addVertex(4, data("c"), 3);
        assertNotEquals(before, one.getDigest());
        one.removeVertex(4);
        assertEquals(before, one.getDigest());

        one.moveVertex(2, 3);
        assertNotEquals(before, one.getDigest());

        List<Object> up = new ArrayList<>();
        // After 2 moves under root 3, the ascending visit from 2 gives 2 and then 3.
        one.visitAscending(2, (id, d) -> up.add(id));
        assertEquals(List.of(2, 3), up);
    }

    @Test
    void digestCoversWholeVertexId() throws Exception {
        DigestForest<Digestable> low = new DigestForest.Builder<Digestable>().edge(null, 1).build();
        // 257 is 256 + 1, so its lowest byte equals that of 1; the digests differ only if more
        // than that byte is covered.
        DigestForest<Digestable> high = new DigestForest.Builder<Digestable>().edge(null, 257).build();
        assertNotEquals(low.getDigest(), high.getDigest());
    }
}
