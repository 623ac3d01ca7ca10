package com.renrilin.backup;

import com.ixlatra.common.license.CPLicense;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.event.query.AllVersionsEvent;
import com.renrilin.backup.event.query.ChildrenFileVersionsEvent;
import com.renrilin.backup.event.query.FileContentsEvent;
import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.utils.ByteArray;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The engine end to end: this computer backs up a folder to a local destination folder.
 */
class BackupEngineTest {

    @TempDir
    File tmp;

    File src;

    File dest;

    DirectBackupManager mgr;

    BackupTarget target;

    static final byte[] KEY = new byte[56];

    static {
        for (int i = 0; i < KEY.length; i++)
            KEY[i] = (byte) (i * 7 + 3);
    }

    static String content(String word) {
        return String.join("", Collections.nCopies(20000, word));
    }

    @BeforeEach
    void setUp() throws Exception {
        src = new File(tmp, "src");
        dest = new File(tmp, "dest");
        new File(src, "sub").mkdirs();
        dest.mkdirs();
        write("a.txt", content("PLAINTEXT-ALPHA-"));
        write("sub/b.txt", content("PLAINTEXT-BRAVO-"));
        write("sub/same.txt", content("PLAINTEXT-ALPHA-"));
    }

    void write(String name, String text) throws Exception {
        Files.write(new File(src, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    void startEngine(CPLicense license) throws Exception {
        BackupConfig config = new BackupConfig();
        config.watcherNoActivityInterval.setValue(500L);
        File cache = new File(tmp, "cache");
        cache.mkdirs();
        config.cachePath.setValue(cache.getPath());
        config.manifestPath.setValue(dest.getPath());
        config.backupPaths.pathSet.addPath(new Path(src.getPath(), true));
        mgr = new DirectBackupManager(config);
        DirectBackupManager.Identity child = new DirectBackupManager.Identity(DirectBackupManager.CHILD, true,
                DirectBackupManager.SELF, dest.getPath());
        List<com.renrilin.backup.identity.IBackupIdentity> ids = Arrays.asList(child);
        mgr.setUp(license, ids, ids, mgr, new ByteArray(KEY));
        target = mgr.getBackupTarget(DirectBackupManager.CHILD);
        mgr.connectDirectTarget(target);
        mgr.start();
        mgr.enableBackup(true, null);
    }

    @AfterEach
    void tearDown() {
        if (mgr != null)
            mgr.tearDown();
    }

    FileId id(String name) {
        File f = name.isEmpty() ? src : new File(src, name);
        return FileId.getFileId(Path.getSafePath(f.getPath()));
    }

    @Test
    void backsUpToLocalFolderEncryptedVersionedAndStoredOnce() throws Exception {
        startEngine(CPLicense.createFree("test"));
        mgr.waitForCompleted(1, 30000);
        assertEquals(1, mgr.completed.size(), "backup completed");

        ManifestManager archive = mgr.getBackupSource(DirectBackupManager.SELF, DirectBackupManager.CHILD).getManifestMgr();
        Manifest manifest = archive.openManifest();
        try {
            FileManifest fm = manifest.getFileManifest();
            for (String name : new String[] { "a.txt", "sub/b.txt", "sub/same.txt" }) {
                FileHistory history = fm.getFileHistory(id(name));
                assertEquals(1, history.getAllVersionDatas().size(), name);
            }
            VersionData a = fm.getFileHistory(id("a.txt")).getLastVersionData();
            VersionData same = fm.getFileHistory(id("sub/same.txt")).getLastVersionData();
            assertArrayEquals(fm.getFileHistory(id("a.txt")).getBlockList(a.getTimestamp()),
                    fm.getFileHistory(id("sub/same.txt")).getBlockList(same.getTimestamp()), "equal content stored once");
        } finally {
            archive.closeManifest(manifest);
        }
        // the archive's files hold neither the plain bytes nor the merely compressed ones
        byte[] plain = "PLAINTEXT-".getBytes(StandardCharsets.UTF_8);
        byte[] block = Arrays.copyOf(Files.readAllBytes(new File(src, "sub/b.txt").toPath()), 64 * 1024);
        java.util.zip.Deflater deflater = new java.util.zip.Deflater();
        deflater.setInput(block);
        deflater.finish();
        byte[] buf = new byte[block.length];
        byte[] compressed = Arrays.copyOf(buf, deflater.deflate(buf));
        deflater.end();
        for (File f : Files.walk(dest.toPath()).map(java.nio.file.Path::toFile).filter(File::isFile).toArray(File[]::new)) {
            byte[] data = Files.readAllBytes(f.toPath());
            assertFalse(contains(data, plain), "plain bytes in " + f);
            assertFalse(contains(data, compressed), "unencrypted block in " + f);
        }

        // a changed file gets a second version, an unchanged one none
        write("a.txt", content("PLAINTEXT-CHARLIE-"));
        new File(src, "a.txt").setLastModified(System.currentTimeMillis() + 5000);
        mgr.getBackupPathsManager().rescan(false, true);
        mgr.waitForCompleted(2, 30000);
        manifest = archive.openManifest();
        try {
            FileManifest fm = manifest.getFileManifest();
            assertEquals(2, fm.getFileHistory(id("a.txt")).getAllVersionDatas().size());
            assertEquals(1, fm.getFileHistory(id("sub/b.txt")).getAllVersionDatas().size());
        } finally {
            archive.closeManifest(manifest);
        }
    }

    @Test
    void restoresFolderAndOlderVersionAndRefusesWrongKey() throws Exception {
        startEngine(CPLicense.createFree("test"));
        mgr.waitForCompleted(1, 30000);
        long firstBackup = System.currentTimeMillis();
        write("a.txt", content("PLAINTEXT-CHARLIE-"));
        new File(src, "a.txt").setLastModified(System.currentTimeMillis() + 5000);
        mgr.getBackupPathsManager().rescan(false, true);
        mgr.waitForCompleted(2, 30000);

        File restoreDir = new File(tmp, "restore");
        restore(KEY, restoreDir, id(""), System.currentTimeMillis(), id("a.txt"), firstBackup);
        assertTrue(mgr.restores.get(0).getRestoreJob().isCompleted());
        File restored = new File(restoreDir, src.getPath());
        assertArrayEquals(Files.readAllBytes(new File(src, "sub/b.txt").toPath()),
                Files.readAllBytes(new File(restored, "sub/b.txt").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(src, "sub/same.txt").toPath()),
                Files.readAllBytes(new File(restored, "sub/same.txt").toPath()));
        // a.txt as of the first backup: its older version
        assertEquals(content("PLAINTEXT-ALPHA-"), new String(Files.readAllBytes(new File(restored, "a.txt").toPath()),
                StandardCharsets.UTF_8));

        byte[] wrongKey = KEY.clone();
        wrongKey[0]++;
        File wrongDir = new File(tmp, "wrong");
        restore(wrongKey, wrongDir, id("sub/b.txt"), System.currentTimeMillis(), null, 0);
        assertTrue(mgr.restores.get(1).getRestoreJob().isCompleted());
        assertEquals(1, mgr.restores.get(1).getRestoreJob().getProblemCount());
        assertFalse(new File(wrongDir, src.getPath() + "/sub/b.txt").exists());
    }

    @Test
    void browsesAndSearchesBackedUpFiles() throws Exception {
        startEngine(CPLicense.createFree("test"));
        mgr.waitForCompleted(1, 30000);
        write("a.txt", content("PLAINTEXT-CHARLIE-"));
        new File(src, "a.txt").setLastModified(System.currentTimeMillis() + 5000);
        mgr.getBackupPathsManager().rescan(false, true);
        mgr.waitForCompleted(2, 30000);
        long now = System.currentTimeMillis();

        target.getChildrenFileVersions(query(id(""), now));
        SecureFileVersionSet children = ((ChildrenFileVersionsEvent) mgr.nextQueryResult(10000)).getFileVersionSet();
        assertEquals(2, children.size(), "a.txt and sub");
        // from the top (the children of FileId.ROOT_ID) each folder above src leads down to it
        List<File> folders = new java.util.ArrayList<File>();
        for (File f = src.getAbsoluteFile(); f != null; f = f.getParentFile())
            folders.add(0, f);
        FileId folder = FileId.ROOT_ID;
        for (File f : folders) {
            target.getChildrenFileVersions(query(folder, now));
            SecureFileVersionSet level = ((ChildrenFileVersionsEvent) mgr.nextQueryResult(10000)).getFileVersionSet();
            folder = FileId.getFileId(Path.getSafePath(f.getPath()));
            FileId down = folder;
            assertTrue(level.getFileVersions().stream().anyMatch(v -> v.getFileId().equals(down)), f.getPath());
        }

        target.getAllVersions(query(id("a.txt"), now));
        assertEquals(2, ((AllVersionsEvent) mgr.nextQueryResult(10000)).getVersionSet().size());

        target.searchFileVersions(query(id(""), now), ".*same\\.txt", mgr.getCipher128());
        SecureFileVersionSet found = ((SearchFileVersionsEvent) mgr.nextQueryResult(10000)).getFileVersionSet();
        assertEquals(1, found.size());
        assertTrue(found.getFileVersions().get(0).toFileVersion(mgr.getCipher128()).getBackupFile().getSourcePath()
                .endsWith("sub/same.txt"));

        target.getFileContents(query(id("sub"), now));
        FileContents contents = ((FileContentsEvent) mgr.nextQueryResult(10000)).getFileContents();
        assertEquals(2, contents.getNumFiles(), "b.txt and same.txt");
        assertEquals(new File(src, "sub/b.txt").length() + new File(src, "sub/same.txt").length(),
                contents.getNumBytes());
    }

    @Test
    void realtimeBacksUpNewFileWithoutAnotherScan() throws Exception {
        startEngine(CPLicense.createFree("test"));
        mgr.waitForCompleted(1, 30000);
        write("sub/new.txt", content("PLAINTEXT-DELTA-"));
        mgr.waitForCompleted(2, 30000);
        ManifestManager archive = mgr.getBackupSource(DirectBackupManager.SELF, DirectBackupManager.CHILD).getManifestMgr();
        Manifest manifest = archive.openManifest();
        try {
            assertEquals(1, manifest.getFileManifest().getFileHistory(id("sub/new.txt")).getAllVersionDatas().size());
        } finally {
            archive.closeManifest(manifest);
        }
    }

    @Test
    void licenceWithoutBackupPermissionKeepsBackupFromStarting() throws Exception {
        startEngine(new CPLicense("admin.backup.restore"));
        target.startBackup();
        assertFalse(target.isSelectedForBackup());
        assertTrue(mgr.completed.isEmpty());

        // an expired licence refuses as well
        CPLicense expired = new CPLicense("admin.backup.any", "admin.backup.restore");
        expired.setExpireDate(System.currentTimeMillis() - 1000);
        mgr.setLicense(expired);
        target.startBackup();
        assertFalse(target.isSelectedForBackup());
        assertTrue(mgr.completed.isEmpty());

        mgr.setLicense(CPLicense.createFree("test"));
        mgr.waitForCompleted(1, 30000);
        assertEquals(1, mgr.completed.size());
    }

    BackupQueryData query(FileId fileId, long timestamp) {
        return new BackupQueryData(DirectBackupManager.SELF, DirectBackupManager.CHILD, fileId, timestamp, false);
    }

    void restore(byte[] key, File restoreDir, FileId fileId, long timestamp, FileId fileId2, long timestamp2)
            throws Exception {
        int n = mgr.restores.size();
        RestoreJob job = new RestoreJob(7, target.getBackupId());
        job.addSelection(fileId, timestamp);
        if (fileId2 != null)
            job.addSelection(fileId2, timestamp2);
        job.setRestorePath(restoreDir.getPath());
        job.setOverwrite(true);
        job.setPrivateKey(key);
        for (long end = System.currentTimeMillis() + 10000; target.getRestoreJob() != null && System.currentTimeMillis() < end;)
            Thread.sleep(20); // the last restore's job is cleared just after its stop event
        target.setRestoreJob(job);
        mgr.wakeupSelector(WakeupCode.QueueRestore);
        mgr.waitForRestores(n + 1, 30000);
        assertEquals(n + 1, mgr.restores.size(), "restore stopped");
    }

    static boolean contains(byte[] data, byte[] part) {
        outer: for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++)
                if (data[i + j] != part[j])
                    continue outer;
            return true;
        }
        return false;
    }
}
