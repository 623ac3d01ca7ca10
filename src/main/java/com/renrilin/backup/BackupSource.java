/*
 * Keeps the archive one backup computer stores on this destination, and serves it. Messages from
 * that computer's target arrive on the session through BackupSourceMessageReceiver. They drive
 * manifest validation, the file-by-file receipt of versions and blocks, deletes, key changes and
 * queries, and each reply goes back through sendMessage. A restore runs on a RestoreWorker thread.
 * The worker either writes files here with backup handlers or streams each version and its blocks
 * to the target. The restoreJob, localRestore and restoreWorker fields are changed only under this
 * object's lock, so only one restore, local or remote, runs at a time. fileReceive carries the
 * file in transit from its FileBackupStartedMessage, through each BackupDataMessage, to its
 * FileBackupDoneMessage.
 */
package com.renrilin.backup;

import com.renrilin.backup.event.backup.PrivateKeyChangedEvent;
import com.renrilin.backup.event.backup.PrivateKeyChecksumFailedEvent;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.handler.BackupHandlerEnv;
import com.renrilin.backup.handler.BackupHandlerFactory;
import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.IFileVersion;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.MultiBlockArchive;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFilePaths;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.message.BackupNotReadyMessage;
import com.renrilin.backup.message.BackupReadyCheckMessage;
import com.renrilin.backup.message.BackupReadyMessage;
import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.backup.message.backup.BackupCompletedMessage;
import com.renrilin.backup.message.backup.BackupDataMessage;
import com.renrilin.backup.message.backup.BackupStartedMessage;
import com.renrilin.backup.message.backup.BackupStatsMessage;
import com.renrilin.backup.message.backup.BackupStoppedMessage;
import com.renrilin.backup.message.backup.BackupUsageStatsMessage;
import com.renrilin.backup.message.backup.DeletedFileMessage;
import com.renrilin.backup.message.backup.FileBackupDoneMessage;
import com.renrilin.backup.message.backup.FileBackupResultMessage;
import com.renrilin.backup.message.backup.FileBackupStartedMessage;
import com.renrilin.backup.message.backup.OutOfSpaceMessage;
import com.renrilin.backup.message.backup.RemovedFileMessage;
import com.renrilin.backup.message.manifest.ArchiveMaintenanceStatsMessage;
import com.renrilin.backup.message.manifest.ClearManifestMessage;
import com.renrilin.backup.message.manifest.ClearManifestResultMessage;
import com.renrilin.backup.message.manifest.GetRelatedPathsMessage;
import com.renrilin.backup.message.manifest.MaintainArchiveMessage;
import com.renrilin.backup.message.manifest.MigrateManifestMessage;
import com.renrilin.backup.message.manifest.PrivateKeyChangedMessage;
import com.renrilin.backup.message.manifest.RelatedPathsMessage;
import com.renrilin.backup.message.manifest.ValidateManifestMessage;
import com.renrilin.backup.message.manifest.ValidateManifestResultMessage;
import com.renrilin.backup.message.manifest.sync.IBackupSourceSyncMessage;
import com.renrilin.backup.message.query.AllVersionsResultMessage;
import com.renrilin.backup.message.query.ChildrenFileVersionsResultMessage;
import com.renrilin.backup.message.query.FileContentsResultMessage;
import com.renrilin.backup.message.query.GetAllVersionsMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsMessage;
import com.renrilin.backup.message.query.GetFileContentsMessage;
import com.renrilin.backup.message.query.SearchFileVersionsMessage;
import com.renrilin.backup.message.query.SearchFileVersionsResultMessage;
import com.renrilin.backup.message.restore.FileRestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreBackupDataMessage;
import com.renrilin.backup.message.restore.RestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreStoppedMessage;
import com.renrilin.backup.message.restore.StartRestoreMessage;
import com.renrilin.backup.message.restore.StopRestoreMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.IOIterator;
import com.renrilin.io.path.FileId;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents the backup computer from the perspective of the destination holding its archive. Stores what its
 * BackupTarget sends (validation, sync, file versions and their blocks, deletes), answers its queries, serves its
 * restores and the archive maintenance, and restores locally (startLocalRestore) when the archive is on this computer.
 */
public class BackupSource extends BackupEntity {

    private static final Logger log = Logger.getLogger(BackupSource.class.getName());

    /** paths per related-paths message */
    private static final int RELATED_PATHS_BATCH_SIZE = 1000;

    /**
     * The restore job served from this archive: a local one (startLocalRestore) or the remote target's.
     */
    private RestoreJob restoreJob;

    /** true while restoreJob is a local restore */
    private boolean localRestore;

    /** Stats of a local restore. */
    private RestoreStats localRestoreStats;

    /** The thread running the current restore, local or remote. */
    private RestoreWorker restoreWorker;

    /** The file being received from the target, null between files. */
    private FileReceive fileReceive;

    /**
     * @param context          source, target, backup manager and manifest path
     * @param isUsingForBackup
     */
    BackupSource(BackupEntityContext context, boolean isUsingForBackup) {
        super(context, isUsingForBackup);
    }

    /**
     * Connect to the backup computer's target: its messages and its sync messages get receivers on the session.
     */
    @Override
    void connect(Session session) {
        super.connect(session);
        // Plain target messages go through a MessageReceiverProxy around a new
        // BackupSourceMessageReceiver, while sync messages go straight to the handler from
        // getSyncHandler; the two interfaces split the traffic.
        session.setMessageReceiver(new MessageReceiverProxy(new BackupSourceMessageReceiver()),
            IBackupSourceMessage.class);
        session.setMessageReceiver(new MessageReceiverProxy(getSyncHandler()), IBackupSourceSyncMessage.class);
    }

    /**
     * The target may now send; it is told at once whether this archive is ready for it.
     */
    @Override
    void authorize() {
        super.authorize();
        // Runs after super.authorize() because backupReady and backupNotReady only send when the
        // entity is both connected and authorized.
        checkBackupReady();
    }

    /**
     * Not synchronized: stopping a remote restore waits for its thread, which takes this entity's lock to end.
     */
    @Override
    protected void reset() {
        // Dropped first so that any block arriving while the reset runs is ignored, because the
        // data handler sees no file in progress.
        fileReceive = null;
        stopRemoteRestore();
        // A backup still running at disconnect is ended with the DISCONNECT code before the base
        // state is reset.
        if (isBackingUp()) {
            backupStopped(BackupStopCode.DISCONNECT);
        }
        super.reset();
    }

    @Override
    public void closeEntity() {
        // Waits for a running local restore before the base closes, so the worker does not use
        // manifest files that are being closed.
        stopLocalRestore();
        super.closeEntity();
    }

    // ------------------------------------------------------------------
    // Readiness
    // ------------------------------------------------------------------

    /**
     * @return why this archive cannot take a backup now, null if it can
     */
    private BackupNotReadyCode getNotReadyCode() {
        // The checks run in order and the first failure wins. For example, a source that is not
        // used for backup and is also disabled reports NOT_AVAILABLE. initialize() is reached only
        // when the earlier checks pass, so a disabled or moving archive is not initialized here.
        TargetBackupManager mgr = getBackupManager();
        if (!isUsingForBackup()) {
            return BackupNotReadyCode.NOT_AVAILABLE;
        }
        if (!mgr.isSourceBackupAllowed()) {
            return BackupNotReadyCode.DISABLED;
        }
        if (mgr.isBeingMoved(this)) {
            return BackupNotReadyCode.MANIFEST_MOVED;
        }
        if (!getManifestMgr().initialize()) {
            return BackupNotReadyCode.MANIFEST_NOT_INITIALIZED;
        }
        return null;
    }

    /**
     * A connected target is told at once when its source starts or stops being used for backup
     * (the user chose or dropped this computer as its destination).
     */
    @Override
    public synchronized boolean setUsingForBackup(boolean usingForBackup, boolean okToDeleteManifest) {
        boolean changed = super.setUsingForBackup(usingForBackup, okToDeleteManifest);
        // Only a real change reaches the target, and only over a session that can carry messages.
        if (changed && isConnected() && isAuthorized()) {
            checkBackupReady();
        }
        return changed;
    }

    /**
     * Works out whether the archive is ready, records it and tells the target.
     */
    public void checkBackupReady() {
        BackupNotReadyCode code = getNotReadyCode();
        if (code == null) {
            // The archive itself is usable, so this reports ready. It passes null when the entity
            // is already marked ready, and otherwise passes the not-ready code kept in the stats.
            backupReady(isBackupReady() ? null : getStats().getBackupNotReadyCode());
        } else {
            backupNotReady(code);
        }
    }

    @Override
    public void backupReady(BackupNotReadyCode notReadyCode) {
        super.backupReady(notReadyCode);
        // The stats are rebuilt from the manifest on each ready report, before the target is told.
        getManifestMgr().initStats();
        if (isConnected() && isAuthorized()) {
            try {
                sendMessage(new BackupReadyMessage(notReadyCode));
            } catch (Throwable e) {
                // A failed send ends the connection through logAndClose rather than leaving the
                // target with no answer.
                logAndClose("Exception sending backup ready!", e);
            }
        }
    }

    @Override
    public void backupNotReady(BackupNotReadyCode notReadyCode) {
        super.backupNotReady(notReadyCode);
        // A backup cannot go on while the archive is not ready, so the file being received is
        // dropped and later blocks for it are ignored.
        fileReceive = null;
        if (isConnected() && isAuthorized()) {
            try {
                sendMessage(new BackupNotReadyMessage(notReadyCode));
            } catch (Throwable e) {
                logAndClose("Exception sending backup not ready!", e);
            }
        }
    }

    @Override
    public boolean setOutOfSpace(OutOfSpaceStats outOfSpaceStats) {
        boolean changed = super.setOutOfSpace(outOfSpaceStats);
        // The target hears only of a change of state, not of each repeat of the same stats.
        if (changed && isConnected() && isAuthorized()) {
            try {
                sendMessage(new OutOfSpaceMessage(outOfSpaceStats));
            } catch (Throwable e) {
                logAndClose("Exception sending out of space!", e);
            }
        }
        return changed;
    }

    /**
     * The maintenance of this archive started, progressed or ended: the target hears of it too.
     */
    @Override
    public void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats) {
        super.setArchiveMaintenanceStats(stats);
        if (isConnected() && isAuthorized()) {
            try {
                sendMessage(new ArchiveMaintenanceStatsMessage(stats));
            } catch (Throwable e) {
                logAndClose("Exception sending archive maintenance stats!", e);
            }
        }
    }

    // ------------------------------------------------------------------
    // Settings from the destination's computer config
    // ------------------------------------------------------------------

    /**
     * The archive moves to a new location (the computer config changed): the manifest files are closed and opened
     * there from now on.
     */
    public void updateManifestPath(String manifestPath) throws IOException {
        // An unchanged path leaves the open files alone. Otherwise the current files are closed
        // before the new path is set, so later opens use the new location.
        if (!LangUtils.equals(manifestPath, getManifestMgr().getManifestPath())) {
            log.info(msg("Manifest path changed to " + manifestPath));
            getManifestMgr().closeFiles();
            getManifestMgr().setNewManifestPath(manifestPath);
        }
    }

    /**
     * The space the source may take here, in bytes; zero or less for no limit. With allottedForAllRelated it is
     * shared by the user's other computers backing up here.
     */
    public void setAllottedCapacity(long allotted, boolean allottedForAllRelated) throws IOException {
        // Nothing is stored for an archive that is not in use or whose manifest is not
        // initialized. The new capacity then never reaches the properties.
        if (!isUsingForBackup() || !getManifestMgr().isInitialized()) {
            return;
        }
        BackupServerProperties props = getManifestMgr().getServerProperties();
        props.setAllottedCapacity(allotted);
        // The flag is kept as the text "true" or "false" in the server properties, next to the
        // capacity.
        props.setProperty("allottedForAllRelated", Boolean.toString(allottedForAllRelated));
        props.store();
        // Out of space is lifted when the new limit leaves room. For example, with 500 bytes used,
        // a new allotment of 800 clears it, and so does any allotment of zero or less; 400 would
        // not.
        if ((allotted <= 0 || getUsedSpace() < allotted) && getStats().isOutOfSpace()) {
            setOutOfSpace(null);
        }
    }

    /**
     * @return the data key the source stored in its identity properties (its public key), null if none
     */
    public byte[] getDataKey() {
        // An uninitialized manifest or a read failure both give null, and a failure is only
        // logged.
        try {
            if (getManifestMgr().isInitialized()) {
                return getManifestMgr().getServerProperties().getDataKey();
            }
        } catch (IOException e) {
            log.log(Level.WARNING, msg("Unable to read data key " + e), e);
        }
        return null;
    }

    /**
     * Applies the source's retention policy to every file history now.
     */
    public void pruneFileHistories() {
        // Queues the same maintenance job as MaintainArchiveMessage, but with the first flag set
        // and the last flag false instead of the target's "required" value.
        getBackupManager().getMaintenanceManager().addMaintJob(getSourceId(), getTargetId(), true, true, false);
    }

    /**
     * Clears the whole archive.
     */
    @Override
    public void clearManifest() {
        Manifest manifest = getManifestMgr().openManifest();
        if (manifest == null) {
            log.warning(msg("Manifest not available, unable to clear"));
            return;
        }
        try {
            log.warning(msg("CLEARING MANIFEST!!!"));
            manifest.clearManifest();
        } catch (IOException e) {
            log.log(Level.WARNING, msg("Exception clearing manifest " + e), e);
        } finally {
            // The manifest is closed and the stats rebuilt whether or not the clear succeeded, so
            // the stats match what remains.
            getManifestMgr().closeManifest(manifest);
            getManifestMgr().initStats();
        }
    }

    private long getUsedSpace() {
        // A negative manifest total counts as zero, so the capacity comparisons never see a
        // negative size.
        long size = getManifestMgr().getTotalManifestSize();
        return size < 0 ? 0 : size;
    }

    private long getAllottedCapacity() throws IOException {
        // A missing allottedCapacity property gives 0, which checkOutOfSpace treats as no limit.
        String value = getManifestMgr().getServerProperties().getProperty("allottedCapacity");
        return value != null ? Long.parseLong(value) : 0;
    }

    // ------------------------------------------------------------------
    // Queries (from the local UI, or from the target through messages)
    // ------------------------------------------------------------------

    /**
     * @return the file versions in the folder as they were at the query's time
     */
    public SecureFileVersionSet getChildrenFileVersions(BackupQueryData backupQueryData) throws IOException {
        // The query may name a related computer, in which case that computer's own manifest is
        // opened and closed, not this one.
        BackupSource source = getQuerySource(backupQueryData.getSourceId());
        Manifest manifest = source.getManifestMgr().openManifest();
        if (manifest == null) {
            // Unlike the message handlers, the public query methods throw when the manifest cannot
            // be opened; the handlers turn that into an empty reply.
            throw new IOException("Manifest not available; " + source);
        }
        try {
            return manifest.getChildrenFileVersions(backupQueryData.getFileId(), backupQueryData.getTimestamp(),
                backupQueryData.isIncludeDeleted());
        } finally {
            source.getManifestMgr().closeManifest(manifest);
        }
    }

    /**
     * @return every version of the file
     */
    public VersionSet getAllVersions(BackupQueryData backupQueryData) throws IOException {
        BackupSource source = getQuerySource(backupQueryData.getSourceId());
        Manifest manifest = source.getManifestMgr().openManifest();
        if (manifest == null) {
            throw new IOException("Manifest not available; " + source);
        }
        try {
            return manifest.getVersionSet(backupQueryData.getFileId());
        } finally {
            source.getManifestMgr().closeManifest(manifest);
        }
    }

    /**
     * @return the versions, at the query's time, of the files whose name matches the expression; the paths are
     *         decrypted with the cipher to match them
     */
    public SecureFileVersionSet searchFileVersions(BackupQueryData backupQueryData, String searchRegex,
        Blowfish128 cipher128) throws IOException, CryptoException {
        BackupSource source = getQuerySource(backupQueryData.getSourceId());
        Manifest manifest = source.getManifestMgr().openManifest();
        if (manifest == null) {
            throw new IOException("Manifest not available; " + source);
        }
        try {
            // Every path is decrypted with the caller's cipher to match the expression, so the
            // cipher must be the source's key for the names to match.
            return manifest.searchForFileVersions(searchRegex, backupQueryData.getTimestamp(),
                backupQueryData.isIncludeDeleted(), cipher128);
        } finally {
            source.getManifestMgr().closeManifest(manifest);
        }
    }

    /**
     * @return the file version and, for a folder, every file version beneath it, at the query's time
     */
    public FileContents getFileContents(BackupQueryData backupQueryData) throws IOException {
        BackupSource source = getQuerySource(backupQueryData.getSourceId());
        Manifest manifest = source.getManifestMgr().openManifest();
        if (manifest == null) {
            throw new IOException("Manifest not available; " + source);
        }
        try {
            return manifest.getFileContents(backupQueryData.getFileId(), backupQueryData.getTimestamp(),
                backupQueryData.isIncludeDeleted());
        } finally {
            source.getManifestMgr().closeManifest(manifest);
        }
    }

    /**
     * A query names this archive's source, 0 for it, or another computer of the same user backing up here.
     */
    private BackupSource getQuerySource(long sourceId) throws IOException {
        // Zero and this archive's own source id both resolve to this entity without consulting the
        // backup manager.
        if (sourceId == 0 || sourceId == getSourceId()) {
            return this;
        }
        // A null list of related identities is treated as empty, so the query ends in the
        // exception below.
        Collection<IBackupIdentity> relatedSources = getBackupManager().getRelatedSourceIdentities(getSourceId());
        for (IBackupIdentity related : relatedSources != null ? relatedSources : new ArrayList<IBackupIdentity>()) {
            // The id must both belong to a related identity of this source and have a BackupSource
            // for the same target id. Failing either, the loop goes on and the query finally
            // throws.
            if (related.getGuid() == sourceId) {
                BackupSource source = getBackupManager().getBackupSource(sourceId, getTargetId());
                if (source != null) {
                    return source;
                }
            }
        }
        throw new IOException("No related archive for sourceId=" + sourceId + "; " + this);
    }

    // ------------------------------------------------------------------
    // Restore
    // ------------------------------------------------------------------

    public synchronized boolean isRestoreJob() {
        // Reports any restore, local or remote, since both use the same field.
        return restoreJob != null;
    }

    public synchronized RestoreJob getRestoreJob() {
        return restoreJob;
    }

    /**
     * @return the stats of the local restore, null when none has run
     */
    public synchronized RestoreStats getLocalRestoreStats() {
        // The stats stay after a local restore ends, so the last run can still be shown; each new
        // local restore replaces them.
        return localRestoreStats;
    }

    /**
     * Restores the job's files from this archive into the job's folder on this computer, in the background. The job
     * carries the private key the files are decrypted with.
     */
    public synchronized void startLocalRestore(RestoreJob job) {
        // Any restore blocks a new one, including a remote restore the target started. The request
        // is then only logged and dropped, with no event.
        if (restoreJob != null) {
            log.info(msg("Restore already running, local restore not started. job=" + job));
            return;
        }
        log.info(msg("Local restore STARTED. job=" + job));
        restoreJob = job;
        localRestore = true;
        // Fresh stats for each local restore, filled from the job before the worker starts, so the
        // first progress reading already knows the totals.
        localRestoreStats = new RestoreStats(getSourceId(), getTargetId(), false);
        localRestoreStats.init(job);
        restoreWorker = new RestoreWorker(job, true);
        sendEvent(new RestoreStartedEvent(this, job));
        // The thread starts after the fields are set and the started event is sent, so listeners
        // see the restore before any file is restored.
        restoreWorker.start();
    }

    /**
     * Stops the local restore, if any, and waits for it to end.
     */
    public void stopLocalRestore() {
        RestoreWorker worker;
        synchronized (this) {
            // Only a local restore is stopped here; a remote one is left to stopRemoteRestore.
            if (restoreJob == null || !localRestore) {
                return;
            }
            // The worker is taken under the lock but waited on outside it, because the ending
            // worker takes the lock in restoreEnded and would otherwise block.
            worker = restoreWorker;
        }
        log.info(msg("Stopping local restore"));
        worker.stopAndWait();
    }

    private void stopRemoteRestore() {
        RestoreWorker worker;
        synchronized (this) {
            // The mirror of stopLocalRestore: only a remote restore is stopped, and the join also
            // happens outside the lock.
            if (restoreJob == null || localRestore) {
                return;
            }
            worker = restoreWorker;
        }
        worker.stopAndWait();
    }

    /**
     * The restore of the job ended: completed or not.
     */
    private void restoreEnded(RestoreWorker worker, boolean completed, boolean error) {
        // Called once from the worker's finally block, on the worker's own thread, for every way a
        // restore ends.
        RestoreJob job = worker.job;
        if (worker.local) {
            // The completion and problem count come from the local stats; an error also sets the
            // job's error delay before the stats are closed.
            job.setCompleted(completed, localRestoreStats.getProblemCount());
            if (error) {
                job.setErrorDelay();
            }
            localRestoreStats.stopped(job);
            log.info(msg("Local restore " + (completed ? "COMPLETED" : "STOPPED") + ". "
                + localRestoreStats.toProgressString() + ", job=" + job));
            synchronized (this) {
                // The fields are cleared before the stopped event and the stopped message, so a
                // restore started in response already finds the entity free.
                restoreJob = null;
                restoreWorker = null;
            }
            sendEvent(new RestoreStoppedEvent(this, localRestoreStats, job));
            // The local restore opened manifest files for reading, so they are closed here if
            // nothing else uses them.
            getManifestMgr().closeFilesIfUnused();
        } else {
            job.setCompleted(completed, getRemoteRestoreStats().getProblemCount());
            synchronized (this) {
                restoreJob = null;
                restoreWorker = null;
            }
            try {
                if (isConnected()) {
                    // The target is told the outcome only while connected, with the job's session
                    // timestamp so it can match the reply to its request; a send failure is only
                    // logged.
                    sendMessage(new RestoreStoppedMessage(completed, error, job.getSessionTimestamp()));
                }
            } catch (Throwable e) {
                log.warning(msg("Unable to send restore stopped. " + e));
            }
            restoreStopped(job);
        }
    }

    /**
     * A local restore needs the key the source backed up with: the archive keeps its checksum.
     */
    private void checkPrivateKey(RestoreJob job) throws IOException {
        // With no stored checksum any key, or none, is accepted. Once a checksum is stored, the
        // job must carry a key whose MD5 matches it.
        MD5Value stored = getManifestMgr().getServerProperties().getPrivateKeyChecksum();
        MD5Value given = job.hasPrivateKey() ? new ByteArray(job.getPrivateKey()).getChecksum() : null;
        if (stored != null && !stored.equals(given)) {
            sendEvent(new PrivateKeyChecksumFailedEvent(this, getManifestMgr().getManifestPath()));
            // The exception reaches the worker's catch-all, so the restore ends with error set and
            // nothing restored.
            throw new IOException("The restore's private key is not the archive's; " + job);
        }
    }

    /**
     * Restores the job's files: each selected file, and everything beneath a selected folder, in the version it had
     * at the job's time. Locally the handlers write the files here; for the target each file's version and blocks
     * are sent, and the target writes them.
     */
    private class RestoreWorker extends Thread implements Control {

        /**
         * The worker polls a volatile stop flag through check() between files, folders and blocks.
         * The handlers get the worker as their Control, so they can poll it too.
         */
        private final RestoreJob job;

        private final boolean local;

        private volatile boolean stopped;

        private BackupHandlerEnv env;

        RestoreWorker(RestoreJob job, boolean local) {
            super("BackupSource-restore-" + getSourceId());
            setDaemon(true);
            this.job = job;
            this.local = local;
        }

        /**
         * After the flag is set, another thread waits at most 10 seconds for the worker to end.
         * The worker itself never joins, since it would only wait on itself.
         */
        void stopAndWait() {
            stopped = true;
            if (Thread.currentThread() != this) {
                try {
                    join(10000);
                } catch (InterruptedException e) {
                    // An interrupt during the wait keeps the caller's interrupted status instead
                    // of losing it.
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void check() throws ControlException {
            if (stopped) {
                // Raises ControlException, which run() treats as a stop, not an error: completed
                // stays false and error stays false.
                throw new ControlException();
            }
        }

        @Override
        public void run() {
            boolean completed = false;
            boolean error = false;
            // The manifest is opened before the try so the finally block always closes what was
            // opened and always calls restoreEnded.
            Manifest manifest = getManifestMgr().openManifest();
            try {
                if (manifest == null) {
                    throw new IOException("Manifest not available");
                }
                if (!local) {
                    // The target hears of the start only once the manifest is open; a local
                    // restore instead checks the key and builds the handler environment.
                    sendMessage(new RestoreStartedMessage());
                } else {
                    checkPrivateKey(job);
                    env = new BackupHandlerEnv(BackupSource.this, getManifestMgr());
                }
                for (RestoreJob.Selection selection : job.getSelections()) {
                    // Each selection keeps its own timestamp, so different parts of one job can
                    // come from different points in time.
                    restoreTree(manifest, selection.getFileId(), selection.getTimestamp());
                }
                // Reached only when every selection was walked without a stop or an exception; a
                // file that failed on its own does not clear it.
                completed = true;
            } catch (ControlException e) {
                log.info(msg("Restore stopped. job=" + job));
            } catch (Throwable e) {
                error = true;
                log.log(Level.WARNING, msg("Exception restoring, job=" + job + ", " + e), e);
            } finally {
                if (env != null) {
                    // The handler environment exists only for a local restore that passed the key
                    // check, hence the null test.
                    env.close();
                }
                getManifestMgr().closeManifest(manifest);
                restoreEnded(this, completed, error);
            }
        }

        private void restoreTree(Manifest manifest, FileId fileId, long timestamp) throws Exception {
            check();
            // The version at the given time is found first; with no version then, nothing at or
            // below this id is restored.
            SecureFileVersion sfv = manifest.getFileVersion(fileId, timestamp, job.isIncludeDeleted());
            if (sfv == null) {
                return;
            }
            // A deleted version, present only when the job includes deleted files, is not written.
            // Its children are still walked when it is a folder.
            if (!sfv.getVersion().isDeleted()) {
                restoreFile(manifest, sfv);
            }
            // Children come from the file manifest by id and are resolved at the same timestamp,
            // depth first, with each parent restored before its children.
            List<FileId> children = sfv.isDirectory() ? manifest.getFileManifest().getChildrenFileIds(fileId) : null;
            if (children != null) {
                for (FileId child : children) {
                    restoreTree(manifest, child, timestamp);
                }
            }
        }

        private void restoreFile(Manifest manifest, SecureFileVersion sfv) throws Exception {
            FileHistory history = manifest.getFileManifest().getFileHistory(sfv.getFileId());
            VersionData versionData = null;
            // Takes the history entry whose timestamp equals the selected version's; should
            // several match, the last one wins.
            for (VersionData vd : history.getAllVersionDatas()) {
                if (vd.getTimestamp() == sfv.getVersion().getTimestamp()) {
                    versionData = vd;
                }
            }
            if (versionData == null) {
                log.warning(msg("Version missing from history, skipped. " + sfv));
                return;
            }
            // The block list is the one kept for that version's timestamp; a file with no content
            // has an empty list.
            long[] blocks = history.getBlockList(versionData.getTimestamp());
            MultiBlockArchive archive = getBlockArchive(manifest);
            if (local) {
                restoreLocalFile(archive, sfv, versionData.getHandlerId(), blocks);
            } else {
                // The target learns the handler id and block count first. Each block then goes
                // with its bytes read from this archive and is also passed to restoreBackupData
                // here, which keeps the remote restore's side of the count.
                sendMessage(new FileRestoreStartedMessage(sfv, versionData.getHandlerId(), blocks.length, null));
                fileRestoreStarted(sfv);
                for (long blockNumber : blocks) {
                    check();
                    BackupData data = new BackupData(blockNumber, archive.getBlockBytes(blockNumber));
                    sendMessage(new RestoreBackupDataMessage(data));
                    restoreBackupData(data);
                }
                fileRestoreDone(sfv);
            }
        }

        private void restoreLocalFile(MultiBlockArchive archive, SecureFileVersion sfv, short handlerId,
            long[] blocks) throws Exception {
            FileVersion fileVersion = null;
            IBackupHandler handler = null;
            try {
                // Decrypting with the job's cipher fails with CryptoException for a wrong key.
                // That failure is recorded against this file only, and the restore goes on with
                // the next one.
                fileVersion = sfv.toFileVersion(job.getCipher128());
                localRestoreStats.setCurrentFile(fileVersion.getBackupFile().getSourceFile(),
                    fileVersion.getVersion().getSourceLength());
                handler = BackupHandlerFactory.getHandlerInstanceById(handlerId);
                handler.init(env, this, sfv);
                handler.initRestoreFile(fileVersion, job, blocks.length, null);
                RestoreResult result = null;
                // With no blocks the handler is called once with null, so an empty file or a
                // folder still yields a result.
                if (blocks.length == 0) {
                    result = handler.restoreBackupData(null);
                }
                // Blocks are fed in order until the handler returns a result. A result before the
                // last block ends the file early, and no result at all counts as a failure below.
                for (int i = 0; i < blocks.length && result == null; i++) {
                    check();
                    BackupData data = new BackupData(blocks[i], archive.getBlockBytes(blocks[i]));
                    localRestoreStats.restoreBackupData(data);
                    result = handler.restoreBackupData(data);
                }
                if (result != null && result.isOk()) {
                    localRestoreStats.fileRestoreDone(sfv);
                    // The job keeps running totals and the last restored file id, copied from the
                    // stats after each successful file.
                    job.setNumBytesRestored(localRestoreStats.getNumBytesRestored());
                    job.setNumFilesRestored(localRestoreStats.getNumFilesRestored());
                    job.setLastRestoreFileId(sfv.getFileId());
                    sendEvent(new FileRestoreDoneEvent(BackupSource.this, fileVersion));
                } else {
                    localFileRestoreFailed(sfv, fileVersion, result);
                }
            } catch (ControlException e) {
                // A stop is rethrown before the other catches can record it as a failed file, so
                // it ends the whole restore.
                throw e;
            } catch (CryptoException e) {
                log.log(Level.WARNING, msg("Unable to decrypt for restore, wrong key? " + sfv + ", " + e), e);
                localFileRestoreFailed(sfv, null, null);
            } catch (IOException e) {
                log.log(Level.WARNING, msg("Exception restoring file " + (fileVersion != null ? fileVersion : sfv)
                    + ", " + e), e);
                localFileRestoreFailed(sfv, fileVersion, null);
            } finally {
                if (handler != null) {
                    // The handler is closed on every path, including a stop and an exception this
                    // method does not catch.
                    handler.close();
                }
            }
        }

        private void localFileRestoreFailed(SecureFileVersion sfv, FileVersion fileVersion, RestoreResult result) {
            // Uses the decrypted version when it was made, otherwise the still encrypted one, so
            // the report has the best path available.
            IFileVersion failed = fileVersion != null ? fileVersion : sfv;
            if (result == null) {
                // A failure without a handler result, such as an exception or a handler that never
                // answered, gets a result marked as an unknown problem.
                result = new RestoreResult(false, failed.getBackupFile().getSourcePath());
                result.setProblemUnknown();
            }
            // The failed event is sent only when the stats accept the result as a new problem.
            if (localRestoreStats.addProblemResult(result)) {
                sendEvent(new FileRestoreFailedEvent(BackupSource.this, failed));
            }
        }
    }

    private MultiBlockArchive getBlockArchive(Manifest manifest) throws IOException {
        // Restore and block storage both need the block manifest to be a MultiBlockArchive; any
        // other kind ends the operation with an IOException.
        if (!(manifest.getBlockManifest() instanceof MultiBlockArchive)) {
            throw new IOException("No block archive; " + this);
        }
        return (MultiBlockArchive) manifest.getBlockManifest();
    }

    // ------------------------------------------------------------------
    // Backup data from the target
    // ------------------------------------------------------------------

    /**
     * A file version being received: its blocks so far, and whether every one was taken.
     */
    private static class FileReceive {

        /**
         * The secure version announced when the file started; it is stored only once every
         * announced block has arrived.
         */
        final SecureFileVersion sfv;

        final short handlerId;

        /**
         * The count announced by the target, which also sizes blocks; FileBackupDoneMessage
         * requires exactly this many data messages.
         */
        final int numBlocks;

        final long[] blocks;

        /**
         * Counts every data message for the file, stored or not, so it can be compared with
         * numBlocks at the end.
         */
        int numReceived;

        /**
         * Becomes false at the first block that was not taken or came too late, and stays false
         * for the rest of the file.
         */
        boolean ok = true;

        FileReceive(SecureFileVersion sfv, short handlerId, int numBlocks) {
            this.sfv = sfv;
            this.handlerId = handlerId;
            this.numBlocks = numBlocks;
            this.blocks = new long[numBlocks];
        }
    }

    /**
     * Takes a block of the file being received: a new block is stored under the number the target gave it, which
     * must be the archive's next; a block without bytes must be one the archive holds.
     */
    private boolean storeBlock(Manifest manifest, BackupData data) throws IOException {
        MultiBlockArchive archive = getBlockArchive(manifest);
        byte[] bytes = data.getBackupBytes();
        // A block without bytes reuses one the archive already holds; it is accepted only if that
        // block exists and is not marked removed.
        if (bytes == null) {
            com.renrilin.backup.manifest.BackupBlock block = archive.getBackupBlock(data.getBlockNumber());
            if (block == null || block.isRemoved()) {
                log.warning(msg("Block to reuse is missing, blockNumber=" + data.getBlockNumber()));
                return false;
            }
            return true;
        }
        // New blocks must follow on one by one from the archive's last block. For example, with 41
        // the last, block 42 is stored and block 43 is refused.
        long expected = archive.getLastBlockNum() + 1;
        if (data.getBlockNumber() != expected) {
            log.warning(msg("Block numbering out of step, blockNumber=" + data.getBlockNumber() + ", expected="
                + expected));
            return false;
        }
        // The block number is not passed: the archive adds the bytes as its next block, which the
        // check above made equal to the target's number.
        archive.addBlock(bytes);
        return true;
    }

    /**
     * @return true when storing that many more bytes would take the archive past its allotted capacity; the archive
     *         is then marked out of space
     */
    private boolean checkOutOfSpace(long moreBytes) throws IOException {
        long allotted = getAllottedCapacity();
        // Only a positive allotment limits storage. For example, with 1000 allotted and 900 used,
        // a 200-byte block gives 1100, which is over, so the archive is marked out of space and
        // the block is refused.
        if (allotted > 0 && getUsedSpace() + moreBytes > allotted) {
            OutOfSpaceStats oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.ALLOTTED);
            oos.setAllotted(allotted);
            setOutOfSpace(oos);
            return true;
        }
        return false;
    }

    /**
     * Stores the received version with its blocks in the file manifest.
     *
     * @return true if stored
     */
    private boolean storeFileVersion(FileReceive receive) throws IOException {
        Manifest manifest = getManifestMgr().openManifest();
        if (manifest == null) {
            return false;
        }
        try {
            // The version's data holds the handler id, -1 and the block numbers in arrival order,
            // the same list a restore later reads back by timestamp.
            VersionData vd = new VersionData(receive.sfv.getVersion(), receive.handlerId, -1, receive.blocks);
            manifest.getFileManifest().saveSecureBackupFileVersionData(receive.sfv, vd);
            BackupStats stats = getStats();
            // The stats take the saved-file count from the manifest after the save, not a local
            // counter.
            stats.setNumFilesBackedUp(manifest.getFileManifest().getNumSavedFiles());
            return true;
        } finally {
            getManifestMgr().closeManifest(manifest);
        }
    }

    /**
     * Receives what the target sends to this archive.
     */
    public class BackupSourceMessageReceiver {

        // ---------------- validation and the manifest

        public void receiveMessage(ValidateManifestMessage message) {
            // The checks run in turn and the first one that fails answers the target with a result
            // of all false, lastBlockNum -1 and the last flag true.
            BackupNotReadyCode code = getNotReadyCode();
            long now = System.currentTimeMillis();
            if (code != null) {
                log.info(msg("SYNC:: Not ready, validation cancelled. code=" + code));
                backupNotReady(code);
                send(new ValidateManifestResultMessage(false, false, false, false, -1, now, false, true));
                return;
            }
            if (isArchiveBeingMaintained()) {
                // no backup while the maintenance drops versions and blocks; the target hears when it ends
                log.info(msg("SYNC:: Archive being maintained, validation cancelled."));
                send(new ValidateManifestResultMessage(false, false, false, false, -1, now, false, true));
                return;
            }
            // A manifest that cannot be opened gets the same failed answer as a not-ready archive.
            Manifest manifest = getManifestMgr().openManifest();
            if (manifest == null) {
                send(new ValidateManifestResultMessage(false, false, false, false, -1, now, false, true));
                return;
            }
            try {
                // The archive is marked as validating before the comparison and stays marked
                // unless the whole check passes.
                setValidating(true);
                setValidateTime();
                BackupServerProperties props = getManifestMgr().getServerProperties();
                // The archive matches the target's copy only if all of these agree: the
                // transaction log checksum, the last block number, the identity properties
                // checksum and the paths time.
                boolean txValid = LangUtils.equals(manifest.getTxLog().getChecksum(), message.getTxChecksum());
                long lastBlockNum = manifest.getBlockManifest().getLastBlockNum();
                boolean bmfValid = lastBlockNum == message.getLastBlockNum();
                MD5Value propsChecksum = props.getBackupSourceIdentityProperties().getChecksum();
                boolean propsValid = LangUtils.equals(propsChecksum, message.getPropertiesChecksum());
                // the paths come with the retention policy: an archive without a policy has not had them yet
                boolean pathsValid = getManifestMgr().hasRemoteRetentionPolicy()
                    && props.getBackupPathsLastModified() == message.getPathsLastModified();
                // A pending replace forces the archive to be invalid even when every check agrees,
                // and the flag goes to the target in the result.
                boolean replace = props.isReplaceManifest();
                boolean valid = txValid && bmfValid && propsValid && pathsValid && !replace;
                log.info(msg("SYNC:: Validated, valid=" + valid + ", txValid=" + txValid + ", bmfValid=" + bmfValid
                    + ", propsValid=" + propsValid + ", pathsValid=" + pathsValid + ", replace=" + replace
                    + ", lastBlockNum=" + lastBlockNum));
                if (valid) {
                    // Only a full match records the validation time and ends validating; for any
                    // mismatch the target gets the separate flags and the archive's last block
                    // number.
                    manifest.manifestValidated(now);
                    setValidating(false);
                }
                send(new ValidateManifestResultMessage(txValid, bmfValid, propsValid, pathsValid, lastBlockNum, now,
                    replace, false));
            } catch (IOException e) {
                // A read failure while validating closes the connection instead of sending a
                // result.
                logAndClose("SYNC:: Exception validating manifest!", e);
            } finally {
                getManifestMgr().closeManifest(manifest);
            }
        }

        public void receiveMessage(ClearManifestMessage message) {
            boolean ok = false;
            // The reply is false when the manifest cannot be opened or the clear throws, so the
            // target always hears back.
            Manifest manifest = getManifestMgr().openManifest();
            if (manifest != null) {
                try {
                    log.warning(msg("CLEARING MANIFEST on the target's request!!!"));
                    manifest.clearManifest();
                    ok = true;
                } catch (IOException e) {
                    log.log(Level.WARNING, msg("Exception clearing manifest " + e), e);
                } finally {
                    getManifestMgr().closeManifest(manifest);
                    // The stats are rebuilt after the clear, whatever its outcome.
                    getManifestMgr().initStats();
                }
            }
            send(new ClearManifestResultMessage(ok));
        }

        public void receiveMessage(MigrateManifestMessage message) {
            log.info(msg("Migrate manifest requested"));
            // Nothing is migrated here: the request only repeats the readiness check and tells the
            // target the result.
            checkBackupReady();
        }

        /**
         * The source changed its private key: what the archive holds was encrypted with the old one, so it goes.
         */
        public void receiveMessage(PrivateKeyChangedMessage message) {
            try {
                BackupServerProperties props = getManifestMgr().getServerProperties();
                MD5Value stored = props.getPrivateKeyChecksum();
                MD5Value changed = message.getPrivateKeyChecksum();
                // With no stored checksum, the first key reported counts as a match and nothing is
                // cleared.
                boolean match = stored == null || stored.equals(changed);
                if (!match) {
                    log.warning(msg("Private key changed, clearing archive. was=" + stored + ", now=" + changed));
                    // A different key makes the stored data unreadable with the new key, so the
                    // whole archive is cleared before the new checksum is kept.
                    clearManifest();
                }
                sendEvent(new PrivateKeyChangedEvent(BackupSource.this, match, getManifestMgr().getManifestPath()));
                // The properties are read again after a possible clear, then the new checksum is
                // stored as hex, so later local restores are checked against the new key.
                props = getManifestMgr().getServerProperties();
                props.setProperty("privateKeyChecksum", changed.asHex());
                props.store();
            } catch (IOException e) {
                log.log(Level.WARNING, msg("Exception handling private key change " + e), e);
            }
        }

        public void receiveMessage(MaintainArchiveMessage message) {
            // Unlike pruneFileHistories, the target's request passes false first and its own
            // required flag last.
            getBackupManager().getMaintenanceManager().addMaintJob(getSourceId(), getTargetId(), false, true,
                message.isRequired());
        }

        public void receiveMessage(BackupReadyCheckMessage message) {
            // The check time is recorded, then readiness is worked out again and sent back.
            setReadyCheckTime();
            checkBackupReady();
        }

        /**
         * The source's scan counts, kept with the archive; the target gets this archive's stats back.
         */
        public void receiveMessage(BackupUsageStatsMessage message) {
            BackupUsageStats usage = message.getBackupUsageStats();
            try {
                // Scan counts are stored only in an initialized manifest, but the stats are
                // rebuilt and sent back in either case.
                if (getManifestMgr().isInitialized()) {
                    BackupServerProperties props = getManifestMgr().getServerProperties();
                    props.setNumFilesScanned(usage.getNumFilesScanned());
                    props.setNumBytesScanned(usage.getNumBytesScanned());
                    props.setNumRemainingFiles(usage.getNumRemainingFiles());
                    props.setNumRemainingBytes(usage.getNumRemainingBytes());
                    props.store();
                }
                BackupStats stats = getManifestMgr().initStats();
                sendStatsChangedEvent();
                send(new BackupStatsMessage(stats));
            } catch (IOException e) {
                log.log(Level.WARNING, msg("Exception storing usage stats " + e), e);
            }
        }

        // ---------------- queries

        public void receiveMessage(GetChildrenFileVersionsMessage message) {
            BackupQueryData data = message.getBackupQueryData();
            SecureFileVersionSet set;
            try {
                // On a failure the target gets an empty set rather than no reply, so its query
                // always completes.
                set = getChildrenFileVersions(data);
            } catch (IOException e) {
                log.log(Level.WARNING, msg("Exception getting children " + data + ", " + e), e);
                set = new SecureFileVersionSet();
            }
            send(new ChildrenFileVersionsResultMessage(data, set));
        }

        public void receiveMessage(GetAllVersionsMessage message) {
            BackupQueryData data = message.getBackupQueryData();
            VersionSet set;
            try {
                set = getAllVersions(data);
            } catch (IOException e) {
                log.log(Level.WARNING, msg("Exception getting all versions " + data + ", " + e), e);
                set = new VersionSet();
            }
            send(new AllVersionsResultMessage(data, set));
        }

        public void receiveMessage(GetFileContentsMessage message) {
            BackupQueryData data = message.getBackupQueryData();
            // Contents stay null when the read fails, and the reply carries that null.
            FileContents contents = null;
            try {
                contents = getFileContents(data);
            } catch (IOException e) {
                log.log(Level.WARNING, msg("Exception getting file contents " + data + ", " + e), e);
            }
            send(new FileContentsResultMessage(data, contents));
        }

        /**
         * The target matched the names itself (it holds the key); the archive gives the versions of those files.
         */
        public void receiveMessage(SearchFileVersionsMessage message) {
            BackupQueryData data = message.getBackupQueryData();
            SecureFileVersionSet set = new SecureFileVersionSet();
            try {
                BackupSource source = getQuerySource(data.getSourceId());
                Manifest manifest = source.getManifestMgr().openManifest();
                if (manifest != null) {
                    try {
                        // Only the file ids the target sent are looked up; any with no version at
                        // the query's time are left out of the result.
                        for (FileId fileId : message.getFileIds()) {
                            SecureFileVersion sfv = manifest.getFileVersion(fileId, data.getTimestamp(),
                                data.isIncludeDeleted());
                            if (sfv != null) {
                                set.add(sfv);
                            }
                        }
                    } finally {
                        source.getManifestMgr().closeManifest(manifest);
                    }
                }
            } catch (IOException e) {
                log.log(Level.WARNING, msg("Exception searching " + data + ", " + e), e);
            }
            send(new SearchFileVersionsResultMessage(data, set));
        }

        /**
         * The encrypted paths of a related source's archive, in batches; the target searches them by name.
         */
        public void receiveMessage(GetRelatedPathsMessage message) {
            long sourceId = message.getSourceId();
            // Paths are sent in batches of RELATED_PATHS_BATCH_SIZE with the last flag false, then
            // always a final message with the flag true. For example, 2500 paths give two batches
            // of 1000 and a final one of 500. 2000 paths give two full batches and an empty final
            // one.
            ArrayList<SecureBackupFilePaths.BackupFilePathData> batch = new ArrayList<SecureBackupFilePaths.BackupFilePathData>();
            try {
                BackupSource source = getQuerySource(sourceId);
                Manifest manifest = source.getManifestMgr().openManifest();
                if (manifest != null) {
                    try {
                        for (IOIterator<FileManifest.FileManifestEntry> it = manifest.getFileManifest()
                            .fileManifestEntryIterator(); it.hasNext();) {
                            SecureFileVersion sfv = it.next().getSecureFileVersion();
                            batch.add(new SecureBackupFilePaths.BackupFilePathData(sfv.getFileId(),
                                sfv.getBackupFile().getEncPathBytes()));
                            if (batch.size() >= RELATED_PATHS_BATCH_SIZE) {
                                sendMessage(new RelatedPathsMessage(sourceId, batch, false));
                                batch = new ArrayList<SecureBackupFilePaths.BackupFilePathData>();
                            }
                        }
                    } finally {
                        source.getManifestMgr().closeManifest(manifest);
                    }
                }
            } catch (Exception e) {
                log.log(Level.WARNING, msg("Exception getting related paths of " + sourceId + ", " + e), e);
            }
            send(new RelatedPathsMessage(sourceId, batch, true));
        }

        // ---------------- restore

        public void receiveMessage(StartRestoreMessage message) {
            RestoreJob job = message.getJob().toRestoreJob();
            // Checking for a restore and claiming the fields happen under one lock, so a local
            // restore cannot start between the two.
            synchronized (BackupSource.this) {
                if (restoreJob != null) {
                    log.info(msg("Restore already running, remote restore refused. job=" + job));
                    // A refused request is answered as a stop that neither completed nor failed,
                    // with the job's session timestamp.
                    send(new RestoreStoppedMessage(false, false, job.getSessionTimestamp()));
                    return;
                }
                restoreJob = job;
                localRestore = false;
                restoreWorker = new RestoreWorker(job, false);
            }
            // The started notice and the thread start happen outside the lock, as the worker's end
            // also needs the lock.
            restoreStarted(job);
            restoreWorker.start();
        }

        public void receiveMessage(StopRestoreMessage message) {
            // Only a remote restore is stopped, so the target cannot stop a local restore here.
            stopRemoteRestore();
        }

        // ---------------- backup

        public void receiveMessage(BackupStartedMessage message) {
            backupStarted();
        }

        public void receiveMessage(BackupStoppedMessage message) {
            // The file in transit is dropped so that blocks arriving after the stop are ignored.
            fileReceive = null;
            backupStopped(message.getStopReasonCode());
        }

        public void receiveMessage(BackupCompletedMessage message) {
            fileReceive = null;
            backupCompleted();
        }

        public void receiveMessage(FileBackupStartedMessage message) {
            // A new start while a file is still open drops the old one. Its blocks already stored
            // stay in the archive, but no version is saved for them.
            if (fileReceive != null) {
                log.warning(msg("File backup started before the last one was done, dropped " + fileReceive.sfv));
            }
            fileReceive = new FileReceive(message.getFileVersion(), message.getHandlerId(), message.getNumBlocks());
        }

        public void receiveMessage(BackupDataMessage message) {
            // Taken once into a local so the whole message works on one receive, even if a stop
            // clears the field meanwhile.
            FileReceive receive = fileReceive;
            if (receive == null) {
                log.warning(msg("BACKUP DATA IGNORED, no file started. " + message));
                return;
            }
            BackupData data = message.getBackupData();
            Manifest manifest = getManifestMgr().openManifest();
            try {
                // A block is taken only while the file is still good and fewer than numBlocks have
                // come. A surplus block or one after a failure only marks the file failed.
                if (manifest != null && receive.ok && receive.numReceived < receive.numBlocks) {
                    byte[] bytes = data.getBackupBytes();
                    // Only blocks with bytes use new space; a reused block skips the capacity
                    // check.
                    if (bytes != null && checkOutOfSpace(bytes.length)) {
                        receive.ok = false;
                    } else {
                        receive.ok = storeBlock(manifest, data);
                    }
                    // The number is recorded even for a refused block, so positions stay in step
                    // with numReceived.
                    receive.blocks[receive.numReceived] = data.getBlockNumber();
                } else {
                    receive.ok = false;
                }
                // Counted for every message, refused ones included, so the done handler can
                // compare the count with the announced total.
                receive.numReceived++;
            } catch (IOException e) {
                receive.ok = false;
                log.log(Level.WARNING, msg("Exception storing block " + data + ", " + e), e);
            } finally {
                getManifestMgr().closeManifest(manifest);
            }
        }

        public void receiveMessage(FileBackupDoneMessage message) {
            FileReceive receive = fileReceive;
            // The field is cleared first, so each done message ends the file whatever its outcome.
            fileReceive = null;
            boolean ok = false;
            if (receive != null && receive.sfv.getFileId().equals(message.getFileVersion().getFileId())) {
                try {
                    // Storing needs the same file id, every block good, exactly the announced
                    // count, and a successful save. For example, 3 announced and 2 received means
                    // the file is not stored.
                    ok = receive.ok && receive.numReceived == receive.numBlocks && storeFileVersion(receive);
                } catch (IOException e) {
                    log.log(Level.WARNING, msg("Exception storing file version " + receive.sfv + ", " + e), e);
                }
            }
            if (!ok) {
                log.info(msg("File backup NOT stored: " + message.getFileVersion()));
            }
            // The target always gets a result for the version it named, true only when stored.
            send(new FileBackupResultMessage(message.getFileVersion(), ok));
        }

        public void receiveMessage(DeletedFileMessage message) {
            Manifest manifest = getManifestMgr().openManifest();
            if (manifest == null) {
                return;
            }
            try {
                FileManifest fileManifest = manifest.getFileManifest();
                SecureFileVersion sfv = message.getFileVersion();
                // A delete is recorded, as a version with no data, only for a file the manifest
                // already knows; other files are ignored.
                if (fileManifest.contains(sfv.getFileId())) {
                    fileManifest.saveSecureBackupFileVersionData(sfv, null);
                }
            } catch (IOException e) {
                log.log(Level.WARNING, msg("Exception storing deleted version " + message + ", " + e), e);
            } finally {
                getManifestMgr().closeManifest(manifest);
            }
        }

        public void receiveMessage(RemovedFileMessage message) {
            Manifest manifest = getManifestMgr().openManifest();
            if (manifest == null) {
                return;
            }
            try {
                // The file's entry is cut back through the manifest; failures are only logged and
                // nothing is sent back.
                manifest.truncateBackupFile(message.getFileId(), true);
            } catch (IOException e) {
                log.log(Level.WARNING, msg("Exception removing file " + message + ", " + e), e);
            } finally {
                getManifestMgr().closeManifest(manifest);
            }
        }

        private void send(com.renrilin.messaging.IMessage message) {
            // Any failure to reply closes the connection through logAndClose, not just
            // IOException.
            try {
                sendMessage(message);
            } catch (Throwable e) {
                logAndClose("Exception sending " + message, e);
            }
        }
    }

    @Override
    public String toString() {
        // The restore fields are appended to the base text, and the whole is closed with " ]".
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(", restoreJob=").append(restoreJob);
        sb.append(", localRestore=").append(localRestore);
        sb.append(" ]");
        return sb.toString();
    }
}
