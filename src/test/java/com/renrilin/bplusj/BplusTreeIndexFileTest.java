/*
 * Exercises BplusTreeIndexFile, a file-backed map from 16-byte keys to long positions: sets, a set
 * undone by abort, removals, reopening, ordered walks and removal through an iterator. The first
 * test checks the state after reopening, not while writing. The second test damages the file
 * twice, once by flipping bits in a stored value and once by cutting it short, and expects open to
 * throw BplusTreeCleared while leaving an empty index that can still be used.
 */
package com.renrilin.bplusj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.io.IOIterator;
import com.renrilin.utils.ByteArray;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BplusTreeIndexFileTest {

    @TempDir
    File dir;

    /**
     * Only the first and last bytes are set, so key order is decided by byte 0, then byte 15.
     */
    private static ByteArray key(int first, int last) {
        byte[] b = new byte[16];
        b[0] = (byte) first;
        b[15] = (byte) last;
        return new ByteArray(b);
    }

    @Test
    void keysSetFoundRemovedAndWalkedInOrderAfterReopening() throws Exception {
        String path = new File(dir, "index").getPath();
        BplusTreeIndexFile index = new BplusTreeIndexFile(path, 16);
        index.open();
        index.set(key(5, 0), 50);
        index.set(key(-128, 0), 10); // signed order: 0x80 sorts first
        index.set(key(5, 1), 51);
        index.set(key(-1, 0), 20);
        for (int i = 0; i < 300; i++) { // enough commits for the log to be rewritten
            index.set(key(7, 0), i);
        }
        // Set with the false flag and then undone by abort; after reopening the key is absent.
        index.set(key(9, 0), 90, false);
        index.abort();
        index.removeKey(key(-1, 0));
        index.removeKey(key(42, 0)); // a missing key is not an error
        index.close();

        index = new BplusTreeIndexFile(path, 16);
        index.open();
        assertEquals(List.of(key(-128, 0), key(5, 0), key(5, 1), key(7, 0)), new ArrayList<>(index.getKeys()));
        // The last of the 300 sets of key(7, 0) wins: 299.
        assertEquals(299, index.getPosition(key(7, 0)));
        // A removed key reports position -1.
        assertEquals(-1, index.getPosition(key(-1, 0)));
        assertFalse(index.containsKey(key(9, 0)));
        // key(-1, 0) is gone, yet nextKey still finds the key that follows it: -1 sorts after -128
        // and before 5.
        assertEquals(key(5, 0), index.nextKey(key(-1, 0)));

        // removing while walking: the walk goes on after the removed key
        List<ByteArray> walked = new ArrayList<>();
        for (IOIterator<ByteArray> it = index.keyIterator(); it.hasNext();) {
            ByteArray k = it.next();
            walked.add(k);
            if (k.equals(key(5, 0))) {
                it.remove();
            }
        }
        // All four keys are visited even though key(5, 0) is removed during the walk.
        assertEquals(4, walked.size());
        assertEquals(3, index.getNumberOfKeys());
        IOIterator<ByteArray> asked = index.keyIterator();
        // Calling hasNext twice does not advance; next still returns the first key.
        assertTrue(asked.hasNext() && asked.hasNext());
        assertEquals(key(-128, 0), asked.next());
        index.close();
    }

    @Test
    void damagedIndexIsRecreated() throws Exception {
        File file = new File(dir, "index");
        BplusTreeIndexFile index = new BplusTreeIndexFile(file.getPath(), 16);
        index.open();
        index.set(key(1, 0), 1);
        index.set(key(2, 0), 2);
        index.close();

        byte[] bytes = Files.readAllBytes(file.toPath());
        // Flips bits in the third byte from the end.
        bytes[bytes.length - 3] ^= 0x55; // damage a stored value
        Files.write(file.toPath(), bytes);

        BplusTreeIndexFile damaged = new BplusTreeIndexFile(file.getPath(), 16);
        assertThrows(BplusTreeCleared.class, damaged::open);
        // After the throw the index is open, empty and accepts new sets.
        assertTrue(damaged.isOpen());
        assertNull(damaged.firstKey());
        damaged.set(key(3, 0), 3);
        damaged.close();

        // Only ten bytes remain: a short header followed by two zeros.
        Files.write(file.toPath(), new byte[] { 'B', 'p', 'l', 'u', 's', 'J', 's', 'i', 0, 0 }); // cut short
        BplusTreeIndexFile cut = new BplusTreeIndexFile(file.getPath(), 16);
        assertThrows(BplusTreeCleared.class, cut::open);
        assertNull(cut.firstKey());
        cut.close();
    }
}
