package com.renrilin.backup.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.license.CPLicense;
import com.renrilin.backup.BackupConfig;
import com.renrilin.backup.DirectBackupManager;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.PatternList;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupPathsManagerTest {

    private static final byte[] KEY = new byte[56];

    @TempDir
    File tmp;

    private File src;

    private DirectBackupManager mgr;

    @BeforeEach
    void files() throws Exception {
        src = new File(tmp, "src");
        new File(src, "sub").mkdirs();
        new File(src, "skipped").mkdirs();
        write("a.txt", "12345");
        write("sub/b.txt", "1234567");
        write("sub/left.tmp", "xxxxxxxxxx");
        write("skipped/c.txt", "zzz");
    }

    private void write(String name, String text) throws Exception {
        Files.writeString(new File(src, name).toPath(), text);
    }

    private DirectBackupManager start(List<IBackupIdentity> targets) throws Exception {
        BackupConfig config = new BackupConfig();
        config.cachePath.setValue(new File(tmp, "cache").getPath());
        config.manifestPath.setValue(new File(tmp, "dest").getPath());
        config.backupPaths.pathSet.addPath(new Path(src.getPath(), true));
        config.backupPaths.userExcludes.setValue(new PatternList(List.of(".+[.]tmp", ".+/skipped/")));
        mgr = new DirectBackupManager(config);
        mgr.setUp(CPLicense.createFree("test"), targets, targets, mgr, new ByteArray(KEY));
        return mgr;
    }

    @AfterEach
    void tearDown() {
        if (mgr != null) {
            mgr.tearDown();
        }
    }

    private static void waitForScan(BackupPathsManager bpm) throws InterruptedException {
        for (int i = 0; i < 200 && (bpm.getScanStats().getLastCompletedScanDate() == 0 || bpm.isScanInProgress()); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    void scanCountsTheSelectedFilesAndTheirSizeAndLeavesTheExcludedOut() throws Exception {
        BackupPathsManager bpm = start(Collections.emptyList()).getBackupPathsManager();
        bpm.rescan(false, true);
        waitForScan(bpm);
        ScanStats stats = bpm.getScanStats();
        assertTrue(stats.getLastCompletedScanDate() > 0, stats.toString());
        assertEquals(2, stats.getTotalFiles(), stats.toString());
        assertEquals(12, stats.getTotalSize(), stats.toString());
    }

    @Test
    void withCheckForDeletesAFileDeletedSinceTheLastScanBecomesADeletedVersion() throws Exception {
        File dest = new File(tmp, "dest");
        dest.mkdirs();
        IBackupIdentity child = new DirectBackupManager.Identity(DirectBackupManager.CHILD, true, DirectBackupManager.SELF, dest.getPath());
        start(List.of(child));
        mgr.connectDirectTarget(mgr.getBackupTarget(DirectBackupManager.CHILD));
        mgr.start();
        mgr.enableBackup(true, null);
        mgr.waitForCompleted(1, 30000);

        File b = new File(src, "sub/b.txt");
        Files.delete(b.toPath());
        mgr.getBackupPathsManager().rescan(true, true);
        mgr.waitForCompleted(2, 30000);

        ManifestManager archive = mgr.getBackupSource(DirectBackupManager.SELF, DirectBackupManager.CHILD).getManifestMgr();
        Manifest manifest = archive.openManifest();
        try {
            FileManifest fm = manifest.getFileManifest();
            assertTrue(fm.getSecureBackupFileVersion(id(b)).getVersion().isDeleted());
            assertFalse(fm.getSecureBackupFileVersion(id(new File(src, "a.txt"))).getVersion().isDeleted());
        } finally {
            archive.closeManifest(manifest);
        }
    }

    private static FileId id(File file) {
        return FileId.getFileId(Path.getSafePath(file.getPath()));
    }
}
