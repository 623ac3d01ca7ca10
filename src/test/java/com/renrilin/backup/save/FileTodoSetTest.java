package com.renrilin.backup.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.io.path.FileId;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileTodoSetTest {

    /**
     * 1_600_000_000_000 is rounded down to a whole hour by integer division then multiplication,
     * giving 1_599_998_400_000; offsets of a few minutes stay in that hour, while minus 7_200_000
     * lands two hours earlier.
     */
    private static final long HOUR_START = 1_600_000_000_000L / 3_600_000L * 3_600_000L;

    private static FileTodoIndex todo(String path, long length, long lastMod) {
        BackupFile file = new BackupFile(FileId.getFileId(path), FileId.getFileId("/data"), (byte) 0, path);
        return FileTodoIndex.newIndex(file, true, length, lastMod);
    }

    private static List<FileId> sendOrder(FileTodoSet set) throws Exception {
        List<FileId> ids = new ArrayList<>();
        for (FileTodoIndex t = set.getNextFileTodo(null); t != null; t = set.getNextFileTodo(t)) {
            ids.add(t.getFileId());
        }
        return ids;
    }

    @Test
    void addsTakesInSendOrderRemovesAndSurvivesReopening(@TempDir File dir) throws Exception {
        String path = new File(dir, "cpgft").getPath();
        FileTodoSet set = new FileTodoSet(path).open();
        FileTodoIndex old = todo("/data/old.txt", 100, HOUR_START - 7_200_000L);
        FileTodoIndex big = todo("/data/big.bin", 5_000_000, HOUR_START + 60_000);
        FileTodoIndex small = todo("/data/small.txt", 10, HOUR_START + 120_000);
        FileTodoIndex gone = todo("/data/gone.txt", 7, HOUR_START + 180_000);
        // old sits two hours before the other three, so it comes last; gone (7 bytes), small (10)
        // and big (5_000_000) share one hour and sort by length.
        for (FileTodoIndex t : List.of(old, big, small, gone)) {
            assertNull(set.addFileTodoIndex(t));
        }
        // newest hour first, smaller files first within the hour
        assertEquals(List.of(gone.getFileId(), small.getFileId(), big.getFileId(), old.getFileId()), sendOrder(set));

        // Same id, length and last-modified as the stored small.txt entry, so addFileTodoIndex
        // hands back this very object.
        FileTodoIndex same = todo("/data/small.txt", 10, HOUR_START + 120_000);
        assertSame(same, set.addFileTodoIndex(same)); // unchanged: nothing written
        // Same id as old.txt but a new length and a last-modified inside HOUR_START's hour; the
        // entry it replaces, still 100 bytes long, is returned.
        FileTodoIndex changed = todo("/data/old.txt", 200, HOUR_START + 240_000);
        assertEquals(100, set.addFileTodoIndex(changed).getSourceLength()); // replaced, old entry given back
        assertTrue(set.removeFileTodoIndex(gone.getFileId()));
        assertFalse(set.containsFileTodoIndex(gone.getFileId()));
        assertEquals(3, set.getNumTodos());
        // 5_000_000 (big) + 10 (small) + 200 (changed) = 5_000_210; neither the replaced 100-byte
        // entry nor the removed 7-byte one counts.
        assertEquals(5_000_210, set.getNumSourceBytes());
        set.close();

        // reopened as is, and again with its index files lost (rebuilt from the entries)
        for (int i = 0; i < 2; i++) {
            // Each pass opens a new set on the same path; on the second pass the index files
            // deleted at the end of the first are absent.
            set = new FileTodoSet(path).open();
            // All three now fall in HOUR_START's hour, so they sort by length: small (10), changed
            // (200), big (5_000_000).
            assertEquals(List.of(small.getFileId(), changed.getFileId(), big.getFileId()), sendOrder(set));
            assertEquals(3, set.getNumTodos());
            FileTodoIndex read = set.getFileTodoIndex(big.getFileId());
            assertEquals(HOUR_START + 60_000, read.getSourceLastMod());
            // The second argument prints the actual string if the check fails.
            assertTrue(read.toString().contains("path=/data/big.bin]"), read.toString());
            set.close();
            // Deleted only after close, so the next open sees just the entry data.
            new File(path + FileTodoSet.KEY_INDEX_EXT).delete();
            new File(path + FileTodoSet.ID_INDEX_EXT).delete();
        }
    }

    /** a target added while a scan runs takes a copy of the scan's set: entries not yet committed too */
    @Test
    void aCopyHoldsTheEntriesAddedSinceTheLastCommit(@TempDir File dir) throws Exception {
        FileTodoSet scanned = new FileTodoSet(new File(dir, "scan").getPath()).open();
        scanned.addFileTodoIndex(todo("/data/a.txt", 5, HOUR_START));
        scanned.addFileTodoIndex(todo("/data/b.txt", 6, HOUR_START)); // within the commit interval of the first
        FileTodoSet copy = new FileTodoSet(new File(dir, "target").getPath()).open();
        // The target set is opened before copying; both sets stay open to the end of the test.
        copy.copyFromAnother(scanned);
        assertEquals(2, copy.getNumTodos());
        // Comparing both walks checks that the copy keeps the send order, not only the count.
        assertEquals(sendOrder(scanned), sendOrder(copy));
    }
}
