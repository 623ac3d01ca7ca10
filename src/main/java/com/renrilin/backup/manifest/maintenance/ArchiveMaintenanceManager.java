/*
 * Runs archive maintenance one job at a time on a single worker thread. Queued jobs go first; when
 * none is queued, the worker picks the first backup source whose maintenance interval has passed
 * or whose properties mark maintenance as required. Each job opens the source's manifest, applies
 * the remote retention policy if there is one, and reduces and verifies the block archive. It then
 * drops files that use missing blocks, compacts the file manifest and stamps the maintenance time
 * into the archive properties. Callers and the worker share the job queue under its own lock, and
 * a ControlException ends the worker's current pass.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupSource;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.event.manifest.CorruptionDetectedEvent;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.MultiBlockArchive;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.retention.LimitVersionOverTimeCalculator;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.io.ControlException;
import com.renrilin.io.IOIterator;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Throttler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the archives on this computer (its BackupSources) in shape, one at a time on its own thread: drops the file
 * versions the source's retention policy no longer keeps (LimitVersionOverTimeCalculator), removes the blocks no
 * version uses any more (the reduce), checks the block archive, and compacts the file manifest so the dropped
 * versions leave the files. An archive is maintained when its maintenance interval has passed, or on request
 * (addMaintJob: the target's MaintainArchiveMessage, the backup.maint command, pruneFileHistories).
 */
public class ArchiveMaintenanceManager {

    private static final Logger log = Logger.getLogger(ArchiveMaintenanceManager.class.getName());

    /** How long the worker waits between looks at the archives. */
    private static final long CHECK_INTERVAL = 60 * 1000L;

    /**
     * Volatile because setUp writes it on the caller's thread and the worker reads it; while it is
     * null, nextJob finds nothing and runJob skips every job.
     */
    private volatile TargetBackupManager backupManager;

    /**
     * Holds at most one job per source and target pair, because addMaintJob removes an equal job
     * before adding; it is only touched while synchronized on itself.
     */
    private final LinkedList<MaintJob> jobs = new LinkedList<MaintJob>();

    private final MaintenanceWorker worker = new MaintenanceWorker();

    public ArchiveMaintenanceManager() {
    }

    /**
     * Called by the backup manager once it is set up; starts the maintenance.
     */
    public void setUp(TargetBackupManager backupManager) {
        this.backupManager = backupManager;
        // The worker is started only once the backup manager is set, so its first look at the
        // archives already has sources to check.
        start();
    }

    public void tearDown() {
        // The worker stops before the queue is cleared, so a running job ends at its next check
        // rather than picking up one of the cleared jobs.
        stop();
        synchronized (jobs) {
            jobs.clear();
        }
    }

    public void start() {
        log.info("Archive maintenance STARTED");
        worker.start();
    }

    /**
     * Stops the maintenance; a running job stops at its next step.
     */
    public void stop() {
        log.info("Archive maintenance STOPPED");
        worker.stop();
    }

    public boolean isRunning() {
        return worker.isRunning();
    }

    /**
     * Queues maintenance of the archive of the source at the target (this computer).
     *
     * @param first    put it before the jobs already queued
     * @param force    run it even if the archive's maintenance interval has not passed
     * @param required run it even while the archive is in use, once the use ends; the reduce runs even when no
     *                 version was dropped
     */
    public void addMaintJob(long sourceId, long targetId, boolean first, boolean force, boolean required) {
        MaintJob job = new MaintJob(sourceId, targetId, force, required);
        synchronized (jobs) {
            // MaintJob equality ignores force and required, so this replaces a queued job for the
            // same archive with the new flags and position: queued (1>2, force=false) then
            // addMaintJob(1, 2, true, true, false) leaves a single job at the head with
            // force=true.
            jobs.remove(job);
            if (first) {
                jobs.addFirst(job);
            } else {
                jobs.addLast(job);
            }
        }
        log.info("Archive maintenance queued: " + job);
        // Asks the worker to look at the queue now instead of after its delay.
        worker.wakeup();
    }

    /**
     * @return the next queued job; when none is queued, one for the first archive whose interval has passed
     */
    private MaintJob nextJob() {
        // The queue lock is released before the sources are scanned, so callers can keep queuing
        // during the scan.
        synchronized (jobs) {
            if (!jobs.isEmpty()) {
                return jobs.removeFirst();
            }
        }
        TargetBackupManager mgr = backupManager;
        if (mgr == null) {
            return null;
        }
        // The interval is in milliseconds, because it is compared with differences of
        // System.currentTimeMillis values.
        long interval = mgr.getConfig().maintenanceInterval.getValue();
        long now = System.currentTimeMillis();
        for (BackupSource source : mgr.getBackupSources()) {
            // Sources that are not used for backup, or whose manifest manager is not yet
            // initialized, are not due.
            if (!source.isUsingForBackup() || !source.getManifestMgr().isInitialized()) {
                continue;
            }
            try {
                BackupArchiveProperties props = source.getManifestMgr().getProperties();
                if (props.getLastMaintenanceTimestamp() <= 0) {
                    // the interval of a new archive starts now
                    props.initLastMaintenanceTimestamp();
                    props.store();
                }
                boolean maintenanceRequired = ((BackupServerProperties) props).isMaintenanceRequired();
                // With an interval of 86400000 and a last maintenance 90000000 ms ago, the archive
                // is due. Only the first due source is returned; the others wait for later passes.
                // The job is forced, so runJob does not skip it again as not due.
                if (maintenanceRequired || now - props.getLastMaintenanceTimestamp() >= interval) {
                    return new MaintJob(source.getSourceId(), source.getTargetId(), true, maintenanceRequired);
                }
            } catch (IOException e) {
                // A source whose properties cannot be read is logged and passed over; the scan
                // goes on with the next source.
                log.log(Level.WARNING, "Unable to read archive properties of " + source + ", " + e, e);
            }
        }
        return null;
    }

    private void runJob(MaintJob job) throws ControlException {
        TargetBackupManager mgr = backupManager;
        BackupSource source = mgr != null ? mgr.getBackupSource(job.sourceId, job.targetId) : null;
        if (source == null) {
            log.info("Archive maintenance skipped, no such archive: " + job);
            return;
        }
        // The job goes back to the end of the queue unless an equal job is already there. The
        // exception ends the worker's pass, so the job is retried on a later pass rather than in a
        // tight loop.
        if (source.isInUse() || source.isRestoreJob()) {
            // blocks of a file being received are not in its history yet: no reduce under a backup
            log.info("Archive in use, maintenance put off: " + job + ", " + source);
            synchronized (jobs) {
                if (!jobs.contains(job)) {
                    jobs.addLast(job);
                }
            }
            throw new ControlException();
        }
        ManifestManager manifestMgr = source.getManifestMgr();
        Manifest manifest = manifestMgr.openManifest();
        // Unlike a busy archive, this job is not requeued; the pass ends, and the archive stays
        // due by its interval.
        if (manifest == null) {
            log.info("Archive maintenance skipped, manifest not available: " + job);
            throw new ControlException();
        }
        // Stays null when the job is skipped as not due, so the finally block publishes stats only
        // for a run that started.
        ArchiveMaintenanceStats stats = null;
        try {
            BackupServerProperties props = manifestMgr.getServerProperties();
            long sinceLast = System.currentTimeMillis() - props.getLastMaintenanceTimestamp();
            // Only queued jobs can get here without force, because jobs made by nextJob are always
            // forced.
            if (!job.force && !job.required && sinceLast < mgr.getConfig().maintenanceInterval.getValue()) {
                log.info("Archive maintenance not due yet, skipped: " + job);
                return;
            }
            // Starts from the stored reduce state and is handed to the source before the work, so
            // the run can be seen while it goes on.
            stats = new ArchiveMaintenanceStats(props.getReduceState());
            source.setArchiveMaintenanceStats(stats);
            RetentionPolicy policy = manifestMgr.hasRemoteRetentionPolicy() ? manifestMgr.getRemoteRetentionPolicy()
                : null;
            Throttler.ThrottlerInstance ti = source.getThrottlerInstance();
            maintain(source, manifest, props, policy, job.required, new WorkerControl(ti), stats);
            // Reached only when maintain returns normally; after an IOException or
            // ControlException the required flag and the old timestamp stay, so the archive is
            // still due.
            props.setMaintenanceRequired(false);
            props.setLastMaintenanceTimestamp(System.currentTimeMillis());
            props.store();
            log.info("Archive maintenance DONE: " + job + ", " + stats);
        } catch (IOException e) {
            log.log(Level.WARNING, "Exception maintaining archive " + job + ", " + e, e);
            // The IOException is turned into a ControlException so that the worker ends its pass,
            // just as it does for a busy archive.
            throw new ControlException();
        } finally {
            // Runs on every exit, including the not-due return, so the manifest opened above is
            // always closed.
            manifestMgr.closeManifest(manifest);
            if (stats != null) {
                stats.stopped();
                source.setArchiveMaintenanceStats(stats);
            }
            manifestMgr.initStats();
        }
    }

    /**
     * The maintenance of one open archive.
     *
     * @param policy null keeps every version
     */
    private static void maintain(BackupSource source, Manifest manifest, BackupServerProperties props,
        RetentionPolicy policy, boolean required, ProgressControl control, ArchiveMaintenanceStats stats)
        throws IOException, ControlException {
        FileManifest fileManifest = manifest.getFileManifest();
        int numVersionsRemoved = 0;
        if (policy != null) {
            // Retention runs before the reduce, so blocks used only by the dropped versions are
            // already unused when the reduce looks at them.
            numVersionsRemoved = applyRetentionPolicy(fileManifest, policy, control);
        }
        IBlockManifest blockManifest = manifest.getBlockManifest();
        if (blockManifest instanceof MultiBlockArchive) {
            MultiBlockArchive archive = (MultiBlockArchive) blockManifest;
            // A stored state other than OFF means an earlier reduce did not finish: it was stored
            // as RUNNING and never reset, so this run reduces again even if nothing was dropped.
            boolean reduce = required || numVersionsRemoved > 0
                || props.getReduceState() != BackupArchiveProperties.ReduceState.OFF;
            if (reduce) {
                // RUNNING is stored before the reduce and OFF only after it returns, so an
                // interrupted reduce leaves RUNNING on disk; setting the stats marks the reduce
                // state as changed.
                props.setReduceState(BackupArchiveProperties.ReduceState.RUNNING).store();
                stats.setReduceState(BackupArchiveProperties.ReduceState.RUNNING);
                reduce(fileManifest, archive, control);
                props.setReduceState(BackupArchiveProperties.ReduceState.OFF).store();
                stats.setReduceState(BackupArchiveProperties.ReduceState.OFF);
            }
            long numBadBlocks = archive.verify(false, control);
            if (numBadBlocks > 0) {
                // The files are removed only when verify counted bad blocks, and the manifest
                // replacement is requested after the removal.
                int numFilesRemoved = removeDamagedFiles(manifest, archive, control);
                // the backup computer's cache still lists the removed files: it takes the archive's manifest again
                props.setReplaceManifest(true).store();
                source.sendEvent(new CorruptionDetectedEvent(source, System.currentTimeMillis(), numFilesRemoved,
                    (int) numBadBlocks));
            }
        }
        long lengthBefore = fileManifest.length();
        int entriesBefore = fileManifest.getNumEntries();
        // Compaction runs for every archive type, even when no reduce or verify took place.
        fileManifest.compact(new FileManifest.CompactFileManifestScrapPercentRule(10.0), control);
        CompactStats compactStats = new CompactStats(lengthBefore, fileManifest.length(), entriesBefore,
            fileManifest.calcNumEntries());
        stats.setCompactStats(compactStats);
        log.info("Archive maintained: numVersionsRemoved=" + numVersionsRemoved + ", " + compactStats);
    }

    /**
     * Drops from every file history the versions the policy no longer keeps; the newest version always stays.
     *
     * @return the number of versions dropped
     */
    static int applyRetentionPolicy(FileManifest fileManifest, RetentionPolicy policy, ProgressControl control)
        throws IOException, ControlException {
        // One calculator is built per run, from the current date and the default time zone; it is
        // reset for each file below.
        LimitVersionOverTimeCalculator calculator = new LimitVersionOverTimeCalculator(new Date(),
            TimeZone.getDefault(), policy.getLastWeekInterval(), policy.getLastNinetyDaysInterval(),
            policy.getLastYearInterval(), policy.getPrevYearInterval());
        // All ids are collected before any history is saved, so the loop below walks a fixed list.
        List<FileId> fileIds = new ArrayList<FileId>();
        for (IOIterator<FileId> it = fileManifest.fileIdIterator(); it.hasNext();) {
            fileIds.add(it.next());
        }
        int numRemoved = 0;
        for (FileId fileId : fileIds) {
            // check may throw ControlException to stop or pace the run; increment counts files for
            // the progress log.
            control.check();
            control.increment();
            SecureFileVersion sfv = fileManifest.getSecureBackupFileVersion(fileId);
            if (sfv == null) {
                continue;
            }
            FileHistory history = fileManifest.getFileHistory(fileId);
            ArrayList<VersionData> versionDatas = history.getAllVersionDatas();
            // With fewer than two versions nothing can go, because the newest always stays.
            if (versionDatas.size() < 2) {
                continue;
            }
            calculator.reset();
            Collection<VersionData> toRemove = calculator.getVersionsToRemove(versionDatas);
            VersionData newest = versionDatas.get(versionDatas.size() - 1);
            // Taken out of the calculator's answer, so the newest version survives even if the
            // calculator lists it.
            toRemove.remove(newest);
            if (!toRemove.isEmpty()) {
                history.removeVersionDatas(toRemove);
                VersionData last = history.getLastVersionData();
                // The file's stored version is rebuilt from the last version left in the history
                // and saved together with that history.
                Version version = new Version(ByteBuffer.wrap(last.toVersionBytes()));
                fileManifest.saveSecureBackupFileVersionAndFileHistory(
                    new SecureFileVersion(sfv.getBackupFile(), version), history);
                numRemoved += toRemove.size();
            }
        }
        // Changes are committed once, after every file has been handled.
        fileManifest.commit();
        log.info("Retention policy applied: " + policy + ", #files=" + fileIds.size() + ", numVersionsRemoved="
            + numRemoved);
        return numRemoved;
    }

    /**
     * Takes out of the archive every file a version of which uses a removed block: it is damaged.
     *
     * @return the number of files removed
     */
    private static int removeDamagedFiles(Manifest manifest, MultiBlockArchive archive, ProgressControl control)
        throws IOException, ControlException {
        FileManifest fileManifest = manifest.getFileManifest();
        List<FileId> damaged = new ArrayList<FileId>();
        for (IOIterator<FileManifest.FileManifestEntry> it = fileManifest.fileManifestEntryIterator(); it.hasNext();) {
            control.check();
            FileManifest.FileManifestEntry entry = it.next();
            // A file counts as damaged as soon as one block number in any of its versions has no
            // block, or has a removed block; the break skips the rest of its blocks.
            for (long blockNumber : fileManifest.getFileHistory(entry.getFileHistoryPointer()).getAllBlockNumbers()) {
                com.renrilin.backup.manifest.BackupBlock block = archive.getBackupBlock(blockNumber);
                if (block == null || block.isRemoved()) {
                    damaged.add(entry.getFileId());
                    break;
                }
            }
        }
        // Files are truncated only after the walk over the entries has finished.
        for (FileId fileId : damaged) {
            manifest.truncateBackupFile(fileId, false);
        }
        log.warning("Damaged files removed from the archive: " + damaged.size());
        return damaged.size();
    }

    /**
     * Removes the blocks no version of any file uses.
     *
     * @return the number of blocks removed
     */
    static long reduce(FileManifest fileManifest, MultiBlockArchive archive, ProgressControl control)
        throws IOException, ControlException {
        // The set holds every block number used by any version of any file, so memory grows with
        // the number of distinct blocks in use.
        Set<Long> used = new HashSet<Long>();
        for (IOIterator<FileManifest.FileManifestEntry> it = fileManifest.fileManifestEntryIterator(); it.hasNext();) {
            control.check();
            FileManifest.FileManifestEntry entry = it.next();
            used.addAll(fileManifest.getFileHistory(entry.getFileHistoryPointer()).getAllBlockNumbers());
        }
        long numRemoved = 0;
        long lastBlockNum = archive.getLastBlockNum();
        // Every number from 0 to the last is checked: with last 4 and used {0, 2, 3}, blocks 1 and
        // 4 are removed if they exist and are not already removed.
        for (long blockNumber = 0; blockNumber <= lastBlockNum; blockNumber++) {
            if (!used.contains(blockNumber)) {
                com.renrilin.backup.manifest.BackupBlock block = archive.getBackupBlock(blockNumber);
                // Missing and already removed blocks are not counted.
                if (block != null && !block.isRemoved()) {
                    archive.removeBlock(blockNumber);
                    numRemoved++;
                }
            }
        }
        log.info("Reduced block archive: numBlocks=" + (lastBlockNum + 1) + ", numRemoved=" + numRemoved);
        return numRemoved;
    }

    @Override
    public String toString() {
        synchronized (jobs) {
            return "ArchiveMaintenanceManager[running=" + isRunning() + ", jobs=" + jobs + "]";
        }
    }

    private static class MaintJob {

        final long sourceId;

        final long targetId;

        final boolean force;

        final boolean required;

        MaintJob(long sourceId, long targetId, boolean force, boolean required) {
            this.sourceId = sourceId;
            this.targetId = targetId;
            this.force = force;
            this.required = required;
        }

        @Override
        public boolean equals(Object o) {
            // Only the archive (source and target) is compared, which lets addMaintJob and runJob
            // find a queued job for the same archive whatever its flags.
            return o instanceof MaintJob && ((MaintJob) o).sourceId == sourceId && ((MaintJob) o).targetId == targetId;
        }

        @Override
        public int hashCode() {
            // Consistent with equals; for example (3, 5) hashes to 6.
            return (int) (sourceId ^ targetId);
        }

        @Override
        public String toString() {
            return "MaintJob[" + sourceId + ">" + targetId + ", force=" + force + ", required=" + required + "]";
        }
    }

    /**
     * Paces a job by the throttler and stops it when the maintenance stops.
     */
    private class WorkerControl implements ProgressControl {

        private final Throttler.ThrottlerInstance throttler;

        private long numSteps;

        WorkerControl(Throttler.ThrottlerInstance throttler) {
            this.throttler = throttler;
        }

        @Override
        public void check() throws ControlException {
            // Stopping the worker makes the next check throw, which ends the running job at its
            // next step; otherwise the throttler paces the work.
            if (!worker.isRunning()) {
                throw new ControlException();
            }
            throttler.check();
        }

        @Override
        public void increment() {
            numSteps++;
            // One step is one file in applyRetentionPolicy, so a line is logged every 100000
            // files.
            if (numSteps % 100000 == 0) {
                log.info("Archive maintenance progress: " + numSteps + " files");
            }
        }
    }

    private class MaintenanceWorker extends AWorker {

        MaintenanceWorker() {
            super("ArchiveMaintenance");
        }

        @Override
        protected void doWork() throws Throwable {
            MaintJob job;
            // Runs jobs until none is due or the worker stops; a ControlException ends the whole
            // pass, not just the job.
            while (isRunning() && (job = nextJob()) != null) {
                try {
                    runJob(job);
                } catch (ControlException e) {
                    log.info("Archive maintenance stopped or put off: " + job);
                    return;
                }
            }
        }

        @Override
        protected void delay() throws InterruptedException {
            super.delay();
            // Synchronized because wait needs the worker's monitor; a stopped worker does not
            // wait.
            synchronized (this) {
                if (isRunning()) {
                    wait(CHECK_INTERVAL);
                }
            }
        }

        @Override
        protected boolean handleException(Throwable e) {
            // Errors other than ControlException arrive here and are logged.
            log.log(Level.WARNING, "Exception in archive maintenance " + e, e);
            return true;
        }
    }
}
