/*
 * Opens a manifest through a ManifestManager set up for one source folder, stores two blocks and
 * one file version, and marks one block removed. It then closes and reopens the manifest and
 * checks what reads back, including the block data length, one transaction log record, and
 * manifest version 7 in cp.properties. clear must empty all of this while keeping version 7. A
 * second test writes a version 5 cp.properties and checks that opening migrates it to version 7,
 * leaving one indicator file per step.
 */
package com.renrilin.backup.manifest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.crypto.Blowfish128;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManifestManagerTest {

    private static final long TS = 1_600_000_000_000L;

    /**
     * The last argument, 1000, is the data file size that the second block crosses in the first
     * test; the source id ties the folder to that source.
     */
    private static ManifestManager manager(File dir, long sourceId) {
        return ManifestManager.getInstance(new ManifestConfiguration(ManifestManager.class, dir.getPath(), sourceId, 1L,
            false, false, 1000L));
    }

    @Test
    void storesClosesReopensReadsBackAndClears(@TempDir File root) throws Exception {
        File dir = new File(root, "101");
        ManifestManager mgr = manager(dir, 101L);
        Manifest m = mgr.openManifest();
        // Opening the manifest creates cp.properties in the source folder.
        assertTrue(new File(dir, "cp.properties").exists());

        MultiBlockArchive archive = (MultiBlockArchive) m.getBlockManifest();
        // addBlock returns the id that later lookups and the block list use.
        long b0 = archive.addBlock(new byte[600]);
        long b1 = archive.addBlock(new byte[700]); // past the 1000-byte data file size: a second data file
        Blowfish128 cipher = new Blowfish128(new byte[56]);
        FileId id = FileId.getFileId("/a.txt");
        // A source length of 1300 is the two blocks together, 600 + 700.
        Version v = new Version(TS, TS - 1, 1300, null, (byte) 0);
        SecureFileVersion sfv = new SecureFileVersion(
            new SecureBackupFile(id, FileId.ROOT_ID, (byte) 0, cipher.encrypt(Utf8.getBytes("/a.txt"))), v);
        m.getFileManifest().saveSecureBackupFileVersionData(sfv, new VersionData(v, (short) 1, -1, new long[] { b0, b1 }));
        archive.removeBlock(b0); // told to the transaction log
        mgr.closeManifest(m);
        mgr.closeFiles();
        assertThrows(IOException.class, () -> new MultiBlockArchive(dir.getPath(), 999L).open()); // another source's

        m = mgr.openManifest();
        archive = (MultiBlockArchive) m.getBlockManifest();
        assertEquals("/a.txt", m.getFileManifest().getSecureBackupFileVersion(id).toFileVersion(cipher).getBackupFile().getSourcePath());
        assertArrayEquals(new long[] { b0, b1 }, m.getFileManifest().getFileHistory(id).getBlockList(TS));
        // The removal survives the reopen: the block is still found but flagged removed, and its
        // length is no longer checked, unlike b1's.
        assertTrue(archive.getBackupBlock(b0).isRemoved());
        assertEquals(700, archive.getBackupBlock(b1).getBackupLength());
        // 1300 = 600 + 700, so the removed block's bytes still count toward the data length.
        assertEquals(1300, archive.getBlockDataFileLength());
        assertEquals(1, m.getTxLog().getNumRecords());
        assertEquals(7, new BackupServerProperties(new File(dir, "cp.properties")).getManifestVersion());
        mgr.closeManifest(m);

        // clear must return true. The reopened manifest then has no entries, no blocks, no data
        // and an empty log.
        assertTrue(mgr.clear());
        m = mgr.openManifest();
        assertEquals(0, m.getFileManifest().getNumEntries());
        archive = (MultiBlockArchive) m.getBlockManifest();
        assertNull(archive.getBackupBlock(b0));
        assertEquals(0, archive.getBlockDataFileLength());
        assertEquals(0, m.getTxLog().getNumRecords());
        assertEquals(7, mgr.getProperties().getManifestVersion());
        mgr.closeManifest(m);
        mgr.closeFiles();
    }

    @Test
    void migratesAnOlderArchiveToTheCurrentVersion(@TempDir File root) throws Exception {
        File dir = new File(root, "102");
        dir.mkdir();
        // Only the version is written, so opening must treat the folder as an older archive and
        // migrate it.
        try (FileWriter w = new FileWriter(new File(dir, "cp.properties"))) {
            w.write("manifestVersion=5\n");
        }
        ManifestManager mgr = manager(dir, 102L);
        Manifest m = mgr.openManifest();
        assertNotNull(m);
        assertTrue(m.getBlockManifest() instanceof MultiBlockArchive);
        assertEquals(7, mgr.getProperties().getManifestVersion());
        // All three step indicators are expected, .4to5ind included, even though the file said 5.
        for (String indicator : new String[] { ".4to5ind", ".5to6ind", ".6to7ind" }) {
            assertTrue(new File(dir, indicator).exists(), indicator);
        }
        mgr.closeManifest(m);
        mgr.closeFiles();
    }
}
