/*
 * Writes backup file records to a FileManifest on disk through the save helper, then reopens it
 * and checks what reads back: counts, live ids, the latest version, the decrypted path, the
 * version history, the compare path and a search by source path. Compaction must shrink the file
 * while keeping the live records and both versions of a.txt. After a remove, a re-save and an
 * index rebuild, the file must be counted only once.
 */
package com.renrilin.backup.manifest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.backup.manifest.FileManifest.CompactFileManifestNowRule;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.CryptoException;
import com.renrilin.io.IOIterator;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.SizedMap;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileManifestTest {

    /**
     * A fixed base time, so each version lies at an exact offset from it.
     */
    private static final long TS = 1_600_000_000_000L;

    private final Blowfish128 cipher = new Blowfish128(Utf8.getBytes("0123456789abcdef0123456789abcdef0123456789abcdef01234567"));

    /**
     * Stores one version of a path. The path is encrypted with the cipher, the source length is 10
     * per block, and the checksum is taken from the path plus the timestamp, so two versions of
     * one path differ. Returns the record so callers can take its FileId.
     */
    private SecureFileVersion save(FileManifest fm, String path, FileId parent, byte type, long ts, long... blocks)
            throws Exception {
        SecureBackupFile sbf = new SecureBackupFile(FileId.getFileId(path), parent, type, cipher.encrypt(Utf8.getBytes(path)));
        Version v = new Version(ts, ts - 1000, blocks.length * 10L, new ByteArray(Utf8.getBytes(path + ts)).getChecksum(), type);
        SecureFileVersion sfv = new SecureFileVersion(sbf, v);
        fm.saveSecureBackupFileVersionData(sfv, new VersionData(v, (short) 1, -1, blocks));
        return sfv;
    }

    private static Set<FileId> liveIds(FileManifest fm) throws Exception {
        Set<FileId> ids = new HashSet<>();
        // Collects the id of every entry the iterator yields; the assertions below expect a
        // removed file not to appear.
        for (IOIterator<FileManifest.FileManifestEntry> it = fm.fileManifestEntryIterator(); it.hasNext();) {
            ids.add(it.next().getFileId());
        }
        return ids;
    }

    @Test
    void savesReadsBackRemovesAndCompacts(@TempDir File dir) throws Exception {
        String fmf = new File(dir, "cpfmf").getPath();
        String hdf = new File(dir, "cphdf").getPath();
        FileManifest fm = new FileManifest(fmf, hdf).open();
        // Type 1 marks the folder and type 0 a file, so the chain here is ROOT_ID, then /data,
        // then its three files.
        FileId folder = save(fm, "/data", FileId.ROOT_ID, (byte) 1, TS).getFileId();
        FileId a = save(fm, "/data/a.txt", folder, (byte) 0, TS, 1, 2).getFileId();
        FileId b = save(fm, "/data/b.txt", folder, (byte) 0, TS, 3).getFileId();
        FileId c = save(fm, "/data/c.txt", folder, (byte) 0, TS, 4).getFileId();
        save(fm, "/data/a.txt", folder, (byte) 0, TS + 60_000, 1, 5, 6); // a second version of a.txt
        assertTrue(fm.removeSecureBackupFile(c));
        fm.close();

        fm = new FileManifest(fmf, hdf).open();
        // Three saved files are the folder, a and b, since c was removed. The four entries still
        // include c's entry, and the second version of a adds no entry.
        assertEquals(3, fm.getNumSavedFiles());
        assertEquals(4, fm.getNumEntries());
        assertEquals(Set.of(folder, a, b), liveIds(fm));
        assertNull(fm.getSecureBackupFileVersion(c));
        SecureFileVersion sa = fm.getSecureBackupFileVersion(a);
        assertEquals("/data/a.txt", sa.toFileVersion(cipher).getBackupFile().getSourcePath());
        try {
            Blowfish128 other = new Blowfish128(new byte[56]);
            assertNotEquals("/data/a.txt", sa.toFileVersion(other).getBackupFile().getSourcePath());
        } catch (CryptoException expected) {
            // a wrong key mostly fails outright
        }
        assertEquals(TS + 60_000, sa.getVersion().getTimestamp());
        // 30 is three blocks at the helper's 10 per block, so this length comes from the second
        // version.
        assertEquals(30, sa.getVersion().getSourceLength());
        FileHistory history = fm.getFileHistory(a);
        List<Long> times = new ArrayList<>();
        history.getAllVersionDatas().forEach(vd -> times.add(vd.getTimestamp()));
        assertEquals(List.of(TS, TS + 60_000), times);
        assertArrayEquals(new long[] { 1, 5, 6 }, history.getBlockList(TS + 60_000));
        // The compare path is the parent's id, a slash, then the file's id, worked out here with
        // an empty SizedMap.
        assertEquals(folder + "/" + b, fm.getSecureComparePath(fm.getSecureBackupFileVersion(b).getBackupFile(),
                new SizedMap<FileId, String>(10), null));
        Set<FileId> txt = new HashSet<>();
        // true matches the pattern against the name alone, so the folder /data is left out and
        // only the two .txt files remain.
        fm.getFileVersionsBySourcePath(".*\\.txt", true, cipher).forEach(v -> txt.add(v.getFileId()));
        assertEquals(Set.of(a, b), txt);

        long before = fm.length();
        // CompactFileManifestNowRule asks for compaction at once, and the progress callbacks do
        // nothing.
        fm.compact(new CompactFileManifestNowRule(), new ProgressControl() {
            public void check() {
            }

            public void increment() {
            }
        });
        assertTrue(fm.length() < before);
        // Compaction drops the removed c's entry, so entries fall from 4 to 3 while both versions
        // of a remain.
        assertEquals(3, fm.getNumEntries());
        assertEquals(Set.of(folder, a, b), liveIds(fm));
        assertFalse(fm.contains(c));
        assertEquals(2, fm.getFileHistory(a).getAllVersionDatas().size());

        // a file saved again after its removal counts once when the indexes are rebuilt
        assertTrue(fm.removeSecureBackupFile(b));
        save(fm, "/data/b.txt", folder, (byte) 0, TS + 120_000, 7);
        // Clearing the indexes makes the counts rebuild from the file, where b now has a removed
        // record and a new one; it must still count once, giving 3.
        fm.clearIndexes();
        assertTrue(fm.contains(b));
        assertEquals(3, fm.getNumSavedFiles());
        fm.close();
    }
}
