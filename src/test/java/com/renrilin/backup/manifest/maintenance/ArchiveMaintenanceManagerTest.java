/*
 * Builds a TargetBackupManager subclass that keeps each source's archive in a temp folder, sets up
 * one source, and stores versions of one file straight into its manifest with the store helper.
 * Maintenance jobs and queued works finish after the call that starts them, so waitForMaintenance
 * polls the source's stats and waitForWorkQueue queues a lowest-priority work and waits until it
 * runs. Each test then reopens the manifest to check what retention, compaction, the CSV dump or
 * the block verify left behind.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupConfig;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupManagerContext;
import com.renrilin.backup.BackupSource;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.MultiBlockArchive;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.retention.LimitVersionOverTimeCalculator;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.io.path.FileId;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.ByteArray;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Archive maintenance on an archive at this computer: retention and compaction, the manifest dump and the block
 * manifest verify, run the way the service runs them (addMaintJob, dumpManifest, verifyBlockManifest).
 */
class ArchiveMaintenanceManagerTest {

    /**
     * A day counted in minutes, the unit the policy and the calculator are given here.
     */
    private static final int DAY = 24 * 60;

    @TempDir
    File dir;

    /**
     * A random guid in [1 000 000, 2 000 000), so each run uses new ids; the self guid lies a
     * million above, in [2 000 000, 3 000 000), so the two never clash.
     */
    private final long sourceGuid = 1_000_000 + new Random().nextInt(1_000_000);

    private final long selfGuid = sourceGuid + 1_000_000;

    private Manager mgr;

    private BackupSource source;

    private final FileId fileId = FileId.getFileId("/home/u/a.txt");

    @BeforeEach
    void setUp() throws Exception {
        // A new Manager is built before every test with its own identity as self, and setUp is
        // given the one source identity, whose archive buildManifestPath places at
        // dir/<sourceGuid>.
        mgr = new Manager(dir, new Identity(selfGuid));
        mgr.setUp(null, List.<IBackupIdentity>of(new Identity(sourceGuid)), null);
        source = mgr.getBackupSource(sourceGuid, selfGuid);
    }

    @AfterEach
    void tearDown() {
        mgr.tearDown();
    }

    @Test
    void retentionDropsTheCalculatorsVersionsAndCompactionRemovesThem() throws Exception {
        long now = System.currentTimeMillis();
        long[] timestamps = new long[12];
        for (int i = 0; i < timestamps.length; i++) {
            // With 12 versions, version 0 is 24 hours old and version 11 is 2 hours old.
            timestamps[i] = now - (timestamps.length - i) * 2 * 60 * 60 * 1000L; // every 2 hours, oldest first
        }
        // One block per version, so blocks[i] is the only block of version i.
        long[] blocks = store(timestamps, 1);
        RetentionPolicy policy = new RetentionPolicy(DAY, DAY, 7 * DAY, 30 * DAY);
        source.getManifestMgr().saveRemoteRetentionPolicy(policy);

        List<Long> expectedRemoved = new ArrayList<Long>();
        Manifest manifest = source.getManifestMgr().openManifest();
        ArrayList<VersionData> versions = manifest.getFileManifest().getFileHistory(fileId).getAllVersionDatas();
        // The expected removals come from the calculator, run now on the stored history with the
        // same four numbers as the policy. The test therefore checks that maintenance applies this
        // calculator, not a fixed list of answers.
        for (VersionData vd : new LimitVersionOverTimeCalculator(new Date(), TimeZone.getDefault(), DAY, DAY,
            7 * DAY, 30 * DAY).getVersionsToRemove(versions)) {
            expectedRemoved.add(vd.getTimestamp());
        }
        source.getManifestMgr().closeManifest(manifest);
        // If the calculator removed nothing, the comparison loop below would prove nothing.
        assertFalse(expectedRemoved.isEmpty());

        // Queues the maintenance job for the source kept at self; waitForMaintenance then blocks
        // until the source's stats show the job finished.
        mgr.getMaintenanceManager().addMaintJob(sourceGuid, selfGuid, true, true, false);
        ArchiveMaintenanceStats stats = waitForMaintenance();

        manifest = source.getManifestMgr().openManifest();
        try {
            FileManifest fm = manifest.getFileManifest();
            List<Long> kept = new ArrayList<Long>();
            for (VersionData vd : fm.getFileHistory(fileId).getAllVersionDatas()) {
                kept.add(vd.getTimestamp());
            }
            MultiBlockArchive archive = (MultiBlockArchive) manifest.getBlockManifest();
            // Each version is either still in the history or has its block flagged removed, never
            // both and never neither.
            for (int i = 0; i < timestamps.length; i++) {
                boolean removed = expectedRemoved.contains(timestamps[i]);
                assertEquals(!removed, kept.contains(timestamps[i]), "version " + i);
                assertEquals(removed, archive.getBackupBlock(blocks[i]).isRemoved(), "block of version " + i);
            }
            // One log record per removed block, since each removed version owned exactly one
            // block.
            assertEquals(expectedRemoved.size(), manifest.getTxLog().getNumRecords());
            // compacted: the history file holds only the live history, the dropped versions are gone from it
            long historyLength = new File(source.getManifestMgr().getFileHistoryDataFilePath()).length();
            // toBytes().remaining() is the byte size of the serialized live history, so the
            // equality means the dropped versions left nothing in the history file.
            assertEquals(fm.getFileHistory(fileId).toBytes().remaining(), historyLength);
            assertNotNull(stats.getCompactStats());
            // Compaction stats must exist and show the file got shorter.
            assertTrue(stats.getCompactStats().getLengthAfter() < stats.getCompactStats().getLengthBefore());
        } finally {
            source.getManifestMgr().closeManifest(manifest);
        }
    }

    @Test
    void dumpManifestWritesTheCsv() throws Exception {
        store(new long[] { System.currentTimeMillis() - 1000 }, 1);
        // The returned timestamp names the CSV, which is written beside the file manifest as
        // <path>.<ts>.csv once the queued work has run.
        long ts = source.dumpManifest(System.currentTimeMillis(), false, false);
        waitForWorkQueue();
        List<String> lines = Files.readAllLines(new File(source.getManifestMgr().getFileManifestPath() + "." + ts
            + ".csv").toPath());
        // A header row and one row for the single stored file.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).startsWith("fileId,parentFileId,type,pathLen,versionTimestamp"));
        assertTrue(lines.get(1).startsWith(fileId.toString() + ","));
    }

    @Test
    void verifyBlockManifestPassesAGoodArchiveAndRemovesADamagedBlock() throws Exception {
        // Three blocks for one version. store returns only the first id, so first + 1 and first +
        // 2 stand for the other two, which holds only while addBlock numbers blocks consecutively.
        long first = store(new long[] { System.currentTimeMillis() - 1000 }, 3)[0];
        // A passing verify must add no log record, and numRemovedBlocks counts those records.
        source.verifyBlockManifest(true);
        waitForWorkQueue();
        assertEquals(0, numRemovedBlocks());

        // the last block's bytes are cut from its data file
        try (RandomAccessFile raf = new RandomAccessFile(new File(source.getManifestMgr().getManifestPath(), "cpbdf0"),
            "rw")) {
            raf.setLength(raf.length() - 1);
        }
        source.verifyBlockManifest(false);
        waitForWorkQueue();
        // Only the cut-short last block fails the check, so exactly one removal is logged.
        assertEquals(1, numRemovedBlocks());
        Manifest manifest = source.getManifestMgr().openManifest();
        try {
            MultiBlockArchive archive = (MultiBlockArchive) manifest.getBlockManifest();
            assertTrue(archive.getBackupBlock(first + 2).isRemoved());
            // The block next to the damaged one must stay live.
            assertFalse(archive.getBackupBlock(first + 1).isRemoved());
        } finally {
            source.getManifestMgr().closeManifest(manifest);
        }
    }

    @Test
    void maintenanceTakesOutAFileWithADamagedBlock() throws Exception {
        // Two blocks; the last one is then cut short, as in the verify test.
        store(new long[] { System.currentTimeMillis() - 1000 }, 2);
        try (RandomAccessFile raf = new RandomAccessFile(new File(source.getManifestMgr().getManifestPath(), "cpbdf0"),
            "rw")) {
            raf.setLength(raf.length() - 1);
        }
        mgr.getMaintenanceManager().addMaintJob(sourceGuid, selfGuid, true, true, false);
        waitForMaintenance();
        Manifest manifest = source.getManifestMgr().openManifest();
        try {
            // The file whose block is damaged no longer has a version in the file manifest.
            assertEquals(null, manifest.getFileManifest().getSecureBackupFileVersion(fileId));
        } finally {
            source.getManifestMgr().closeManifest(manifest);
        }
        // The source's server properties must now ask for the manifest to be replaced.
        assertTrue(source.getManifestMgr().getServerProperties().isReplaceManifest());
    }

    /**
     * Stores versions of the test file, each with its own blocks.
     *
     * @return the first block of each version
     */
    private long[] store(long[] timestamps, int blocksPerVersion) throws Exception {
        // Opens and closes the manifest itself, so callers must not hold it open.
        ManifestManager mm = source.getManifestMgr();
        Manifest manifest = mm.openManifest();
        try {
            MultiBlockArchive archive = (MultiBlockArchive) manifest.getBlockManifest();
            // All versions share one file record, with parent /home/u and a fixed encrypted path,
            // so they land in one file history.
            SecureBackupFile file = new SecureBackupFile(fileId, FileId.getFileId("/home/u"), FileStat.TYPE_FILE,
                new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
            long[] first = new long[timestamps.length];
            for (int i = 0; i < timestamps.length; i++) {
                long[] versionBlocks = new long[blocksPerVersion];
                for (int b = 0; b < blocksPerVersion; b++) {
                    // Block contents differ per version and block, for example "block 3/0", and
                    // each call returns the new block's id.
                    versionBlocks[b] = archive.addBlock(("block " + i + "/" + b).getBytes());
                }
                first[i] = versionBlocks[0];
                // A source length of 100 + i and a checksum of the single byte i keep the versions
                // apart; both times are set to the version's timestamp.
                Version version = new Version(timestamps[i], timestamps[i], 100 + i, new ByteArray(new byte[] { (byte) i })
                    .getChecksum(), FileStat.TYPE_FILE);
                manifest.getFileManifest().saveSecureBackupFileVersionData(new SecureFileVersion(file, version),
                    new VersionData(version, (short) 4, -1, versionBlocks));
            }
            return first;
        } finally {
            mm.closeManifest(manifest);
        }
    }

    /**
     * Counts transaction log records, which these tests take as the number of removed blocks.
     */
    private long numRemovedBlocks() throws Exception {
        Manifest manifest = source.getManifestMgr().openManifest();
        try {
            return manifest.getTxLog().getNumRecords();
        } finally {
            source.getManifestMgr().closeManifest(manifest);
        }
    }

    private ArchiveMaintenanceStats waitForMaintenance() throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds. Null stats means no job has reported
        // yet, so polling goes on.
        for (int i = 0; i < 200; i++) {
            ArchiveMaintenanceStats stats = source.getArchiveMaintenanceStats();
            if (stats != null && !stats.isRunning()) {
                return stats;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("maintenance did not end");
    }

    /** Waits for the works queued on the source before now. */
    private void waitForWorkQueue() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // Integer.MIN_VALUE is the lowest int priority, so no earlier work can rank below this
        // one. When it runs it releases the latch, and await fails the test after 10 seconds.
        mgr.enqueueBackupWork(new ABackupWork(source) {
            @Override
            public int getPriority() {
                return Integer.MIN_VALUE;
            }

            @Override
            public void performWork() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /**
     * A fixed identity for the manager and its source: only the guid varies, the user id is 7,
     * every flag is false, and the manifest path is whatever was last set.
     */
    private static class Identity implements IBackupIdentity {

        private final long guid;

        private String manifestPath;

        Identity(long guid) {
            this.guid = guid;
        }

        public long getGuid() { return guid; }
        public int getUserId() { return 7; }
        public boolean isChild() { return false; }
        public Long getParentGuid() { return null; }
        public boolean isTarget() { return false; }
        public boolean isCpc() { return false; }
        public boolean isHosted() { return false; }
        public long getResumeTime() { return 0; }
        public String getManifestPath() { return manifestPath; }
        public void setManifestPath(String manifestPath) { this.manifestPath = manifestPath; }
    }

    /** This computer keeping the archives of others in a folder. */
    private static class Manager extends TargetBackupManager {

        /**
         * The root folder that holds one archive folder per source guid.
         */
        private final File dir;

        Manager(File dir, IBackupIdentity self) {
            // Each Manager gets the self identity, a default BackupConfig, and its own new
            // ArchiveMaintenanceManager and VolumeWatcher.
            super(new BackupManagerContext(null, self, new BackupConfig(), new ArchiveMaintenanceManager(),
                new VolumeWatcher()));
            this.dir = dir;
        }

        @Override
        protected String buildManifestPath(IBackupIdentity source) {
            // dir/<guid>, for example dir/1234567 for guid 1234567; the tests find cpbdf0 and the
            // CSV under this path.
            return new File(dir, String.valueOf(source.getGuid())).getPath();
        }

        @Override
        protected Collection<IBackupIdentity> getRelatedSourceIdentities(long sourceGuid) {
            // No related sources. The overrides that follow also give fixed answers: not hosted,
            // never moved, no private key, empty identity properties, and an entity check that
            // does nothing.
            return null;
        }

        @Override
        public boolean isHostedDestination() {
            return false;
        }

        @Override
        public boolean isBeingMoved(BackupSource backupSource) {
            return false;
        }

        @Override
        public ByteArray getPrivateKey(BackupEntity backupEntity) {
            return null;
        }

        @Override
        public BackupSourceIdentityProperties getBackupSourceIdentityProperties(long targetGuid) {
            return new BackupSourceIdentityProperties();
        }

        @Override
        public void performBackupEntityCheck() {
        }
    }
}
