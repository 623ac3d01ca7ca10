package com.renrilin.backup;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.backup.BackupCompletedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.BackupUsageStatsEvent;
import com.renrilin.backup.event.manifest.CacheMaintenanceEvent;
import com.renrilin.backup.event.manifest.ManifestValidationDoneEvent;
import com.renrilin.backup.event.manifest.ManifestValidationFailedEvent;
import com.renrilin.backup.event.manifest.ManifestValidationStartedEvent;
import com.renrilin.backup.event.manifest.RescanEvent;
import com.renrilin.backup.event.query.AllVersionsEvent;
import com.renrilin.backup.event.query.ChildrenFileVersionsEvent;
import com.renrilin.backup.event.query.FileContentsEvent;
import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.handler.BackupHandlerEnv;
import com.renrilin.backup.handler.BackupHandlerFactory;
import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupClientProperties;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.IFileVersion;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureBackupFilePaths;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.SyncHandler;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.message.BackupReadyCheckMessage;
import com.renrilin.backup.message.BackupTargetMessageReceiver;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.backup.message.backup.BackupUsageStatsMessage;
import com.renrilin.backup.message.manifest.ClearManifestMessage;
import com.renrilin.backup.message.manifest.GetRelatedPathsMessage;
import com.renrilin.backup.message.manifest.MaintainArchiveMessage;
import com.renrilin.backup.message.manifest.MigrateManifestMessage;
import com.renrilin.backup.message.manifest.PrivateKeyChangedMessage;
import com.renrilin.backup.message.manifest.ValidateManifestMessage;
import com.renrilin.backup.message.manifest.sync.IBackupTargetSyncMessage;
import com.renrilin.backup.message.query.GetAllVersionsMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsMessage;
import com.renrilin.backup.message.query.GetFileContentsMessage;
import com.renrilin.backup.message.query.SearchFileVersionsMessage;
import com.renrilin.backup.message.restore.StartRestoreMessage;
import com.renrilin.backup.message.restore.StopRestoreMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupQueue;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.backup.save.FileTodoSet;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.FileId;
import com.renrilin.lang.Bool;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents the source from the perspective of a target endpoint. Manages the backup process from the source to this
 * target.
 */
public class BackupTarget extends BackupEntity {
    private static final Logger log = Logger.getLogger(BackupTarget.class.getName());

    /**
     * Amount of time to go without sending a backup usage message
     */
    private static final long BACKUP_USAGE_SND_DELAY = (6 * 60 * 60 * 1000);

    /**
     * The main backup queue for managing files to backup to this target.
     */
    private final BackupQueue backupQueue;
    /**
     * Keeps track of how many times we have tried to 'sync' the remote backup manifest with the local one.
     */
    private int syncCount;
    /**
     * Set whenever this target gets a restore job (from RestoreManager)
     */
    private RestoreJob restoreJob;
    /**
     * Restore (decryption) BackupHandler (compressed or not)
     */
    private IBackupHandler restoreHandler;
    /**
     * Restore environment (open files, resources etc..)
     */
    private BackupHandlerEnv restoreEnv;
    /**
     * When true this target is currently selected for backup (sending files or validating)
     */
    private boolean selectedForBackup;
    /**
     * When true this target has been selected for restore (eiter as a source or restoring to an alternate source)
     */
    private boolean selectedForRestore;
    /**
     * When true, this target needs to be validated
     */
    private boolean validationNeeded;
    /**
     * The # times the manifest has been validated
     */
    private int validationCount;
    /**
     * When true the target is currently replacing the backup manifest.
     */
    private boolean replacing;
    /**
     * When true this is the authority target for a hierarchical target group
     */
    private final boolean authority;
    /**
     * When true, this is a hosted target that has been enabled for backup and restore
     */
    private final boolean hosted;
    /**
     * Keeps track of the potential paths to the restore file originally on the same much as some related source backup
     * files
     */
    private final Map<Long, RelatedSourceFiles> relatedSourceFiles = new HashMap<Long, RelatedSourceFiles>();
    /**
     * Restore control.
     */
    private final RestoreControl restoreControl = new RestoreControl();
    /**
     * Keeps track of the state of maintaining the block cache during validation or when some files have not been backup
     * up in a while
     */
    private ArchiveMaintenanceStats cacheMaintenanceState;
    /**
     * Last time we sent backup usage stats
     */
    private long backupUsageTime;

    /**
     * @param context         Context passed from BackupManager - some environment variables.
     * @param isUsingForBackup
     */
    BackupTarget(BackupEntityContext context, boolean isUsingForBackup) {
        // authority and hosted are fixed at construction. The resume time comes from the target
        // context.
        super(context, isUsingForBackup);
        authority = context.getTarget().isCpc();
        hosted = context.getTarget().isHosted();
        getStats().setResumeTime(context.getTarget().getResumeTime());
        backupQueue = new BackupQueue(this);
    }

    /**
     * Indicate the target is disconnected. This will shutdown threads and end the backup process.
     */
    @Override
    protected synchronized void reset() {
        // The backup and restore are stopped before super.reset. After that all selection,
        // validation and replace flags and the usage time are cleared.
        stop(BackupStopCode.DISCONNECT);
        super.reset();
        setSelectedForBackup(false);
        setSelectedForRestore(false);
        setValidationNeeded(false);
        replacing = false;

        // The related paths files are closed but kept in the map for reuse after reconnecting.
        closeRelatedBackupFilePaths();
        setCacheMaintenanceStats(null);
        setArchiveMaintenanceStats(null);
        backupUsageTime = 0;
    }

    public BackupQueue getBackupQueue() {
        return backupQueue;
    }

    /**
     * Connect to the remote backup target (cpc or p2p mm).
     *
     * @param session
     */
    @Override
    synchronized void connect(Session session) {
        super.connect(session);
        // Target messages and sync messages get separate receivers on the new session.
        session.setMessageReceiver(new MessageReceiverProxy(new BackupTargetMessageReceiver(this)),
            IBackupTargetMessage.class);
        session.setMessageReceiver(new MessageReceiverProxy(super.getSyncHandler()), IBackupTargetSyncMessage.class);
        // Each connection starts the sync attempt count from zero.
        syncCount = 0;
    }

    private Collection<File> getRetries() {
        return backupQueue.getRetryFiles();
    }

    /**
     * Attempt to clean up all resources permanently.
     */
    @Override
    public void closeEntity() {
        if (finer()) {
            logEnter("closeEntity");
        }
        // Work is stopped before the queue and restore resources are closed, and the superclass
        // closes last.
        stop(BackupStopCode.CLOSED);
        backupQueue.close();
        closeRestoreEnv();
        super.closeEntity();
    }

    /**
     * Indicate the remote backup target server has successfully authenticated.
     */
    @Override
    public void authorize() {
        super.authorize();
        if (super.isUsingForBackup()) {
            // Authorization of a backup target always forces validation before any backup starts.
            setValidationNeeded(true);  // let the backup start up after validation
        }
    }

    /**
     * Return true if this target is marked as an authority target
     *
     * @return true if this target is marked as an authority target
     */
    public boolean isAuthority() {
        return authority;
    }

    /**
     * Return true if this target is a hosted target
     *
     * @return true if this target is a hosted target
     */
    public boolean isHosted() {
        return hosted;
    }

    /**
     * Return true if and only if validation needed is set.
     *
     * @return true if and only if validation needed is set.
     */
    public synchronized boolean isValidationNeeded() {
        return validationNeeded;
    }

    /**
     * Return number of time the manifest has been validated.
     *
     * @return number of time the manifest has been validated.
     */
    public synchronized int getValidationCount() {
        return validationCount;
    }

    /**
     * If validationNeeded, the backup will be stopped (if started). If not validationNeeded, then do nothing (this will
     * prevent backup until done or validated by startup).
     *
     * @param validationNeeded If validationNeeded, the backup will be stopped (if started). If not validationNeeded,
     *                         then do nothing. This will prevent backup until done or validated by startup.
     */
    public synchronized void setValidationNeeded(boolean validationNeeded) {
        // A request for validation is recorded only while the target is used for backup, and it
        // stops a running backup first. Otherwise the flag is cleared, so validation waits until
        // backup use begins.
        if (validationNeeded) {
            if (isUsingForBackup()) {
                this.validationNeeded = true;
                if (selectedForBackup) {
                    log.fine(msg("Validation is needed...stopping backup"));
                    stopBackup(BackupStopCode.VALIDATION_NEEDED);
                }
            } else {
                this.validationNeeded = false; // wait till start using for backup to validate (we could be restoring)
            }
        } else {
            this.validationNeeded = false;
        }
    }

    /**
     * Return true if the manifest is being replaced.
     *
     * @return true if the manifest is being replaced.
     */
    public synchronized boolean isReplacing() {
        return replacing;
    }

    /**
     * Set replacing true or false. False indicates the replacing process has finished and will generate a rescan to all
     * targets.
     */
    public synchronized void setReplacing(boolean replacing) {
        // Only a real change has an effect. The RescanEvent fires only on the true-to-false
        // transition, so repeated false calls emit nothing.
        if (this.replacing != replacing) {
            if (replacing) {
                this.replacing = true;
            } else {
                this.replacing = false;
                sendEvent(new RescanEvent(this));
            }
        }
    }

    /**
     * Return true if the cache is being maintained actively by the target.
     *
     * @return true if the cache is being maintained actively by the target.
     */
    public boolean isCacheBeingMaintained() {
        return cacheMaintenanceState != null && cacheMaintenanceState.isRunning();
    }

    /**
     * Return the ArchiveMaintenanceStats while maintaining the block cache. Will be null of block cache is not being
     * maintained.
     *
     * @return cache maintenance stats, or null if not being maintained.
     */
    public ArchiveMaintenanceStats getCacheMaintenanceStats() {
        return cacheMaintenanceState;
    }

    /**
     * Set the archive (or cache) maintenance state.
     *
     * @param cacheMaintenanceState
     */
    public void setCacheMaintenanceStats(ArchiveMaintenanceStats cacheMaintenanceState) {
        this.cacheMaintenanceState = cacheMaintenanceState;
        getStats().setCacheMaintenanceStats(cacheMaintenanceState);
        sendEvent(new CacheMaintenanceEvent(this, cacheMaintenanceState));
    }

    @Override
    public void setArchiveMaintenanceStats(ArchiveMaintenanceStats archiveMaintenanceStats) {
        // A finished maintenance run whose reduce state changed forces validation. This is checked
        // before the stats are handed to the superclass.
        if (archiveMaintenanceStats != null && !archiveMaintenanceStats.isRunning()
            && archiveMaintenanceStats.isReduceStateChanged()) {
            log.info("Archive maintenance completed, validation needed. " + this);
            setValidationNeeded(true);
        }
        super.setArchiveMaintenanceStats(archiveMaintenanceStats);
    }

    /**
     * Set the target as using or not using the target for backup (or to only restore). Not using for backup consumes
     * less resources.
     *
     * @param usingForBackup true to use for backup (and restore).
     *
     * @return true if and only if changed from using for backup to not, or vice versa.
     */
    @Override
    public synchronized boolean setUsingForBackup(boolean usingForBackup, boolean okToDeleteManifest) {
        if (isUsingForBackup() && !usingForBackup) {
            log.fine(msg("No longer using target for backup...stopping backup (if any)"));
            stopBackup(BackupStopCode.NOT_USING);
            log.fine(msg("No longer using so clear file todos."));
            clearFileTodos();
        } else if (!isUsingForBackup() && usingForBackup) {
            log.fine(msg("Start using target for backup...clearing cache and flagging for validation needed"));
            getManifestMgr().clear();
        }

        boolean changed = super.setUsingForBackup(usingForBackup, okToDeleteManifest);
        // The resume time is zeroed only when super reports a real change of mode.
        if (changed) {
            BackupStats stats = getStats();
            stats.setResumeTime(0);
            if (usingForBackup) {
                setValidationNeeded(true);
            }
        }
        return changed;
    }

    /**
     * Set the flag indicating the target is currently selected for backup.
     *
     * @param selectedForBackup set the flag indicating the target is currently selected for backup.
     */
    private synchronized void setSelectedForBackup(boolean selectedForBackup) {
        this.selectedForBackup = selectedForBackup;
        getStats().setSelectedForBackup(selectedForBackup);
    }

    /**
     * Set the flag indicating the target is currently selected for restore.
     *
     * @param selectedForRestore set the flag indicating the target is currently selected for restore.
     */
    private synchronized void setSelectedForRestore(boolean selectedForRestore) {
        this.selectedForRestore = selectedForRestore;
        getRemoteRestoreStats().setSelectedForRestore(selectedForRestore);
    }

    /**
     * Return true if the target is currently selected to Backup or Restore from.
     *
     * @return true if the target is currently selected to Backup or Restore from.
     */
    public synchronized boolean isSelected() {
        return selectedForBackup || selectedForRestore;
    }

    /**
     * Return true if the target is currently selected to Backup to.
     *
     * @return true if the target is currently selected to Backup to.
     */
    public synchronized boolean isSelectedForBackup() {
        return selectedForBackup;
    }

    /**
     * Return true if the target is currently selected to Restore from.
     *
     * @return true if the target is currently selected to Restore from.
     */
    public synchronized boolean isSelectedForRestore() {
        return selectedForRestore;
    }

    /**
     * Attempt to stop all processes and flags for backup and/or restore.
     *
     * @param stopReasonCode reason code
     */
    public synchronized void stop(BackupStopCode stopReasonCode) {
        stopBackup(stopReasonCode);
        stopRestore(false);
    }

    /**
     * Toggle backup started for backup. At this point we will get all file todos queued up. If backup cannot start,
     * target remains selected for backup so retry is likely.
     */
    public synchronized void startBackup() {
        if (finer()) {
            logEnter("startBackup", "selectedForBackup=" + selectedForBackup);
        }

        // A target already selected is left alone. The license checks are applied only on the
        // transition to selected.
        if (!selectedForBackup) {
            // Check if backups are permitted.
            ILicense lic = getBackupManager().getLicense();

            // Check for base permission
            if (!lic.isAuthorized("admin.backup.any")) {
                log.finer(msg("DENIED! Unable to start backup.  No permission: admin.backup.any"));
                return;
            }

            // Also check for hosted backup permissions
            if (isHosted() && !lic.isAuthorized("admin.backup.hosted")) {
                log.finer(msg("DENIED! Unable to start backup to CPC.  No permission: admin.backup.hosted"));
                return;
            }

            // Any restore is stopped before backup selection. This happens even when the remote
            // side turns out not to be ready below.
            stopRestore(false);  // stop restore if any
            if (isBackupReady()) { // first time this will be true, now have asked and the remote side said ready
                // select for backup - we want this to be true even if validation previously failed
                setSelectedForBackup(true);
                log.fine(msg("startBackup"));
                if (!isValidating()) {
                    validateManifest();
                } else {
                    log.fine(msg("BackupTarget already validating."));
                }
            } else {
                log.warning(msg("BackupTarget's remote side is NOT ready for backup!"));
            }
        } else {
            if (finer()) {
                log.finer(msg("BackupTarget backup already started."));
            }
        }

    }

    /**
     * Stop all processing for this target's backup. This will stop threads for moving files to remote destination.
     *
     * @param stopReasonCode the stop reason (must be non null).
     */
    public synchronized void stopBackup(final BackupStopCode stopReasonCode) {
        if (finer()) {
            logEnter("stopBackup", "selectedForBackup=" + selectedForBackup + ", stopReasonCode=" + stopReasonCode);
        }
        // Calling this when not selected only logs. A stats-changed event fires only when a
        // running backup was actually stopped.
        if (selectedForBackup) {
            log.fine(msg("stopBackup: stopReasonCode=" + stopReasonCode));
            backupQueue.stopBackup(stopReasonCode);
            setSelectedForBackup(false);
            sendStatsChangedEvent();
        } else {
            if (finer()) {
                log.finer(msg("BackupTarget already stopped."));
            }
        }
    }

    /**
     * Notification of backup started.
     */
    @Override
    public void backupStarted() {
        super.backupStarted();
        // update the number of files to backup, connection amount, etc
        BackupManager bm = (BackupManager) getBackupManager();
        bm.getBackupPathsManager().setScanStatsInTarget(this);

        // Send usage to authority if this is the first time we have backed up
        int numFilesBackedUp = getStats().getNumFilesBackedUp();
        // The usage is routed to the authority only before the first file has been backed up, that
        // is when the count is 0.
        boolean sendToAuthority = numFilesBackedUp == 0;
        sendBackupUsageStats(sendToAuthority, true);
    }

    /**
     * Notification of backup stopped.
     *
     * @param stopReasonCode
     */
    @Override
    public void backupStopped(BackupStopCode stopReasonCode) {
        super.backupStopped(stopReasonCode);
        sendBackupUsageStats(true, true);
        sendEvent(new BackupStoppedEvent(this, stopReasonCode, getRetries()));
    }

    /**
     * Notification of backup completed.
     */
    @Override
    public void backupCompleted() {
        super.backupCompleted();
        setNextBackupTimestamp("Backup completed.");
        sendBackupUsageStats(true, true);
        sendEvent(new BackupCompletedEvent(this, getRetries()));
    }

    void setNextBackupTimestamp(String msg) {
        BackupStats stats = getStats();
        long next = ((BackupManager) getBackupManager()).calculateNextBackupTimestamp(isHosted());
        log.info(msg(msg + " - next time for backup: " + new Date(next)));
        stats.setNextBackupTimestamp(next);
        // store it (client has it already)
        try {
            BackupClientProperties props = (BackupClientProperties) getManifestMgr().getPropertiesWithoutInitializing();
            if (props != null) {
                props.setNextBackupTimestamp(next).store();
            }
        } catch (Throwable e) {
            log.fine(msg("Exception setting next backup timestamp. " + msg + ", " + e));
        }
    }

    /**
     * Notification of backup ready for use.
     */
    @Override
    public void backupReady(BackupNotReadyCode notReadyCode) {
        super.backupReady(notReadyCode);
        // A reduced capacity means the remote archive may have changed, so validation is flagged
        // before the ready event.
        if (notReadyCode == BackupNotReadyCode.CAPACITY_REDUCED) {
            setValidationNeeded(true);
        }
        // Becoming ready clears any out-of-space state, which leaves the stats no longer marked
        // out of space.
        setOutOfSpace(null);
        sendEvent(new BackupReadyEvent(this));
    }

    /**
     * Notification of backup not ready.
     */
    @Override
    public void backupNotReady(BackupNotReadyCode notReadyCode) {
        // The previous not-ready code must be read before super.backupNotReady records the new
        // one, or the comparison below would always see the new code. It is null when the target
        // was ready.
        BackupNotReadyCode existing = isBackupReady() ? null : getStats().getBackupNotReadyCode();
        super.backupNotReady(notReadyCode);
        // The target is stopped on every not-ready notification, even a repeated one.
        stop(BackupStopCode.TARGET_NOT_READY);
        // A BackupNotReadyEvent fires only on a transition: when the target was ready or the code
        // differs. A repeated identical code is not re-announced, although the target is still
        // stopped.
        if (existing == null || existing != notReadyCode) {
            sendEvent(new BackupNotReadyEvent(this, notReadyCode));
        }
        // A required migration is requested right away. A send failure closes the session through
        // logAndClose.
        if (notReadyCode == BackupNotReadyCode.MANIFEST_MIGRATION_NEEDED) {
            try {
                log.info(msg("backupNotReady(): MANIFEST_MIGRATION_NEEDED, sending migrate message..."));
                sendMessage(new MigrateManifestMessage());
            } catch (Throwable e) {
                logAndClose("Exception sending migrate manifest message!", e);
            }
        }
    }

    /**
     * Send validate manifest message.
     */
    public void validateManifest() {
        validateManifest(false);
    }

    private void validateManifest(boolean revalidate) {
        if (!isValidating()) {
            // Validation is refused while files are moving, because the block and tx state read
            // below must not change under it. The flag is not set, so nothing is left
            // half-started.
            if (backupQueue.isRunning()) {
                log.warning(msg("BackupQueue running during validate manifest!"));
                return;
            }

            // Opened here and closed in the finally below. The early return above happens before
            // opening, so it has nothing to close. The return inside the try still passes through
            // the finally.
            Manifest manifest = getManifestMgr().openManifest(); // close is below
            if (manifest == null) {
                log.warning(msg("Manifest is not initialized during validate manifest!"));
                return;
            }

            // validating is set before the message is sent, so a second call takes the
            // already-validating branch. The needed flag is cleared because this run satisfies it.
            setValidating(true);
            setValidationNeeded(false);
            setValidateTime();
            // A fresh validation restarts the count and revalidateManifest keeps it. A first call
            // followed by two revalidations gives validationCount 1, 2, 3.
            if (!revalidate) {
                validationCount = 0;
            }
            ++validationCount; // equal to one if just starting

            try {
                // A target that is not used for backup still ends validation through
                // doneValidating, so the flags and events stay consistent.
                if (!isUsingForBackup()) {
                    log.fine(msg("SYNC:: Not using so skip validation."));
                    doneValidating();
                    return;
                }

                sendEvent(new ManifestValidationStartedEvent(this));

                // The block number is reset before the last block number is read and sent to the
                // server.
                manifest.getBlockManifest().resetBlockNumber();
                long lastBlockNum = manifest.getBlockManifest().getLastBlockNum();
                MD5Value txChecksum = manifest.getTxLog().getChecksum();

                BackupSourceIdentityProperties source = getBackupManager().getBackupSourceIdentityProperties(
                    getTargetId());
                MD5Value propertiesChecksum = source.getChecksum();
                long pathsLastModified = getBackupManager().getConfig().backupPaths.lastModified.getValue().longValue();

                log.fine(msg("SYNC:: Validating manifest... txChecksum=" + txChecksum + ", lastBlockNum="
                    + lastBlockNum + ", propertiesChecksum=" + propertiesChecksum + ", pathsLastModified="
                    + pathsLastModified + ", syncCount=" + syncCount + ", validationCount=" + validationCount));

                sendMessage(new ValidateManifestMessage(txChecksum, lastBlockNum, propertiesChecksum, pathsLastModified,
                    selectedForBackup));
            } catch (Throwable e) {
                logAndClose("Exception validating manifest!", e);
            } finally {
                getManifestMgr().closeManifest(manifest);
            }
        } else {
            log.finer(msg("Manifest already being validated."));
            setValidationNeeded(false); // already being validated
        }
    }

    /**
     * Reset the validating flag and validate the manifest again.
     */
    public synchronized void revalidateManifest() {
        setValidating(false); // done with validation for now
        validateManifest(true);
    }

    /**
     * Handle the result of having sent a validate manifest message. If cancelValidating, validation will be cancelled.
     * If the manifest is not valid or replace is set, the local manifest is synchronized with or replaced by the
     * remote one.
     */
    public synchronized void validateManifestResult(boolean txValid, boolean bmfValid, boolean propsValid,
        boolean pathsValid, long serverLastBlockNum, long syncTimestamp, boolean replace, boolean cancelValidating) {

        // Cancel returns before the manifest is opened. doneValidating is not called, so no backup
        // is started and replacing is untouched.
        if (cancelValidating) {
            log.info(msg("SYNC:: ...cancel validating. syncCount=" + syncCount + ", validationCount="
                + validationCount));
            setValidating(false);
            closeSyncHandler(); // take out of cache
            sendStatsChangedEvent();
            return;
        }

        Manifest manifest = getManifestMgr().openManifest();

        try {
            setValidateTime();
            // The manifest is accepted only when all four checks pass and the server did not ask
            // for replace. Any single failure leads to sync or replace.
            if (!replace && txValid && bmfValid && propsValid && pathsValid) {
                log.info(msg("SYNC:: ...manifest is valid. syncCount=" + syncCount + ", validationCount="
                    + validationCount));
                BackupClientProperties props = getManifestMgr().getClientProperties();
                // The FMF and BMF resume points are set to zero on every outcome that accepts or
                // replaces the manifest.
                props.setFmfEntryNumber(0).setBmfRecordNumber(0).store();
                getManifestMgr().initStats();
                syncCount = 0;
                manifest.manifestValidated(syncTimestamp);
                doneValidating();
            } else {
                syncCount++;
                log.info(msg("SYNC:: Manifest validation failed." + " txValid=" + txValid + ", bmfValid=" + bmfValid
                    + ", propsValid=" + propsValid + ", pathsValid=" + pathsValid + ", replace=" + replace
                    + "; Synchronizing... syncCount=" + syncCount + ", validationCount=" + validationCount));

                SyncHandler syncHandler = getSyncHandler();
                syncHandler.open(syncTimestamp, txValid, bmfValid, propsValid, pathsValid);
                syncHandler.setServerLastBlockNum(serverLastBlockNum);

                if (!replace) {
                    // Four consecutive failed validations (syncCount above 3) make the next one
                    // replace instead of sync. syncCount is reset to zero only on a valid result,
                    // on connect and after a cleared manifest. For example, results of invalid,
                    // invalid, invalid, invalid give syncCount 1, 2, 3 and then 4, and the fourth
                    // forces replace.
                    if (syncCount > 3) {
                        // too many sync attempts, reset the client resume values to 0 and replace
                        log.warning(msg("SYNC:: ERROR!! Replacing local manifest files with remote! Clearing FMF & BMF resume points"));
                        BackupClientProperties props = getManifestMgr().getClientProperties();
                        props.setFmfEntryNumber(0).setBmfRecordNumber(0).store();
                        replace = true;
                    } else if (!txValid && manifest.getTxLog().getNumRecords() == 0) {
                        // the local tx log is empty, take the remote files
                        log.warning(msg("SYNC:: Replacing empty local target manifest files with remote server files!!"));
                        replace = true;
                    }
                } else {
                    log.warning(msg("SYNC:: Remote server told us to replace our local manifest files!!"
                        + " Clearing FMF & BMF resume points"));
                    BackupClientProperties props = getManifestMgr().getClientProperties();
                    props.setFmfEntryNumber(0).setBmfRecordNumber(0).store();
                }

                // replacing stays true until doneValidating runs. Its change back to false is what
                // emits the RescanEvent.
                if (replace) {
                    // Any running maintenance is cancelled before the manifest files are replaced
                    // underneath it.
                    setCacheMaintenanceStats(null); // cancel any archive maintenance in progress
                    setReplacing(true);
                    syncHandler.replaceManifest();
                } else {
                    syncHandler.syncManifest();
                }

            }

        } catch (Throwable e) {
            logAndClose("SYNC:: Exception handling validate manifest result!", e);
        } finally {
            // The manifest is always closed, even after a failure. closeFilesIfUnused then
            // releases files that no other holder still uses.
            getManifestMgr().closeManifest(manifest);
            getManifestMgr().closeFilesIfUnused();
        }
    }

    /**
     * Called when not going to validate or when validation has finished. If selected for backup, file backups will be
     * started.
     *
     * @throws Exception
     */
    private void doneValidating() throws Exception {
        // The order matters. validating is cleared and the sync handler closed before the done
        // event is sent. setReplacing(false) emits a rescan only if a replace was in progress.
        setValidating(false);
        log.fine(msg("SYNC:: ...done validating. " + (replacing ? "*REPLACE* " : "") + "syncCount=" + syncCount
            + ", validationCount=" + validationCount));
        closeSyncHandler();
        sendEvent(new ManifestValidationDoneEvent(this));
        setReplacing(false);
        // Files start moving only when the target is still selected for backup. A restore-only or
        // deselected target just finishes validating.
        if (selectedForBackup) {
            // Set the keep block state depending on whether we're reducing before starting the backup
            BackupArchiveProperties props = getManifestMgr().getProperties();
            // While reducing, the archive's stored keep-block state is applied before the backup
            // starts. Otherwise the state is reset to 0.
            if (props.isReducing()) {
                byte keepBlockState = props.getKeepBlockState();
                setKeepBlockState(keepBlockState, "doneValidating(): reducing");
                log.info(msg("SYNC:: Reducing! keepBlockState=" + keepBlockState));
            } else {
                setKeepBlockState((byte) 0, "doneValidating(): not reducing");
            }

            backupQueue.startBackup();
        }

        sendStatsChangedEvent();
    }

    /**
     * Stop the backup, clear the local tx log and validate the manifest again.
     */
    public void replaceManifest() {
        log.info(msg("REPLACE MANIFEST CALLED!"));
        // Backup is stopped and maintenance cancelled before the tx log is cleared. A failure to
        // clear is only logged, and validation still follows. If the server then reports the tx
        // log invalid, the empty log takes the replace path in validateManifestResult.
        stopBackup(BackupStopCode.VALIDATION_NEEDED);
        setCacheMaintenanceStats(null);     // cancel any maintenance
        Manifest manifest = getManifestMgr().openManifest();
        try {
            manifest.getTxLog().clear();
        } catch (Exception e) {
            DebugException d = new DebugException("replaceManifest(): Exception clearing tx log! " + e, e);
            log.log(Level.WARNING, d.getMessage(), d);
        } finally {
            getManifestMgr().closeManifest(manifest);
        }
        validateManifest();
    }

    /**
     * Send clear manifest message.
     */
    @Override
    public void clearManifest() {
        try {
            log.info(msg("Sending CLEAR MANIFEST!!!"));
            sendMessage(new ClearManifestMessage());
        } catch (Throwable e) {
            logAndClose("Exception sending clear manifest!", e);
        }
    }

    /**
     * Handle the cleared manifest result message including clearing local manifest and scheduling rescan (if result is
     * ok).
     *
     * @param ok
     */
    public void clearManifestResult(boolean ok) {
        // On success the local manifest is wiped, syncCount zeroed and a rescan requested. On
        // failure the session is closed instead.
        if (ok) {
            log.warning(msg("CLEARING MANIFEST!!! "));
            getManifestMgr().clear();
            syncCount = 0;
            getManifestMgr().initStats();
            sendEvent(new RescanEvent(this));
        }
        if (!ok) {
            sendEvent(new ManifestValidationFailedEvent(this));
            log.severe(msg("Problem clearing remote manifest! Disconnecting..."));
            super.closeSession();
        }
    }

    /**
     * Send private key changed message.
     *
     * @param privateKeyChecksum the private key checksum that this server is now using.
     */
    void privateKeyChanged(MD5Value privateKeyChecksum) {
        try {
            // Nothing is sent for a null checksum or for a target not used for backup. While
            // disconnected the change is only logged and not queued.
            if (privateKeyChecksum != null && isUsingForBackup()) {
                if (isConnected()) {
                    log.info(msg("Sending private key changed - privateKeyChecksum=" + privateKeyChecksum));
                    sendMessage(new PrivateKeyChangedMessage(privateKeyChecksum));
                } else {
                    log.info(msg("BackupTarget disconnected. Unable to send private key changed - "
                        + "privateKeyChecksum=" + privateKeyChecksum));
                }
            }
        } catch (Throwable e) {
            logAndClose("Exception sending private key changed - privateKeyChecksum=" + privateKeyChecksum, e);
        }
    }

    /**
     * Add a file to the retry set.
     *
     * @param sbf secure file.
     *
     * @throws CryptoException
     */
    public void addForRetry(SecureBackupFile sbf) throws CryptoException {
        // only a full BackupManager can decrypt the file and track retries
        TargetBackupManager backupManager = getBackupManager();
        // Only a full BackupManager holds the cipher needed to decrypt the file. For any other
        // manager the retry is dropped silently.
        if (backupManager instanceof BackupManager) {
            BackupManager bm = (BackupManager) backupManager;
            Blowfish128 cipher128 = bm.getCipher128();
            if (cipher128 != null) {
                BackupFile backupFile = sbf.toBackupFile(cipher128);
                log.fine(getIdPair() + "...added for retry - " + backupFile);
                File sourceFile = backupFile.getSourceFile();
                bm.getBackupPathsManager().addRetry(sourceFile, isHosted());
            } else {
                log.warning(msg("Private key MISSING when adding file for retry! " + sbf));
            }
        }
    }

    /**
     * Send maintain archive message.
     *
     * @param required passed on to the remote side with the message.
     */
    public void maintainArchive(boolean required) {
        try {
            log.info(msg("Sending MaintainArchive. required=" + required));
            sendMessage(new MaintainArchiveMessage(required));
        } catch (Throwable e) {
            logAndClose("Exception sending maintain archive!", e);
        }
    }

    /**
     * For restore, return true if and only if a restore job has been set.
     *
     * @return true if and only if a restore job has been set.
     */
    public boolean isRestoreJob() {
        return restoreJob != null;
    }

    /**
     * Return the restore job.
     *
     * @return the restore job.
     */
    public RestoreJob getRestoreJob() {
        return restoreJob;
    }

    /**
     * Set the restore job, and ensure it has been cleared first. (disconnect restore job).
     *
     * @param restoreJob
     */
    public void setRestoreJob(RestoreJob restoreJob) {
        // The previous job must already have been cleared. The assert only checks this when
        // assertions are enabled.
        assert this.restoreJob == null;
        // The timestamp identifies this job's session. restoreStopped matches it to reject stops
        // from an earlier job.
        restoreJob.setSessionTimestamp(System.currentTimeMillis());
        this.restoreJob = restoreJob;
    }

    /**
     * This will indicate the restore job has completed normally (cleared after restore)
     */
    private void clearRestoreJob() {
        setSelectedForRestore(false);
        this.restoreJob = null;
    }

    /**
     * Start the restore process. Expects setRestoreJob to have been called before hand. Will first stop any backing up
     * that may be happening. If restoreJob is null, nothing is started.
     */
    public synchronized void startRestore() {
        if (finer()) {
            logEnter("startRestore", "selectedForRestore=" + selectedForRestore + ", restoreJob=" + restoreJob);
        }

        if (restoreJob != null) {

            if (!selectedForRestore) {
                // Check if backups are permitted.
                ILicense lic = getBackupManager().getLicense();

                // Check for base permission
                if (!lic.isAuthorized("admin.backup.restore") && !lic.isAuthorized("admin.backup.any")) {
                    log.finer(msg("DENIED! Unable to start restore.  No permission: admin.backup.restore"));
                    return;
                }

                // Also check for hosted backup permissions
                if (isHosted() && !lic.isAuthorized("admin.backup.hosted")) {
                    log.finer(msg("DENIED! Unable to restore from CPC. No permission: admin.backup.hosted"));
                    clearRestoreJob();
                    return;
                }

                stopBackup(BackupStopCode.RESTORING);
                // A remote restore may still be running from an earlier selection. It is stopped
                // before the new job is sent.
                if (super.isRemoteRestoring()) {
                    stopRestore(false); // this can happen if target from existing to not selected to selected
                }
                assert restoreJob.isAvailable(null);
                setSelectedForRestore(true);
                getRemoteRestoreStats().setRestoreId(restoreJob.getRestoreId());
                try {
                    log.info(msg("Sending start restore message - ins=" + restoreJob));
                    sendMessage(new StartRestoreMessage(new SecureRestoreJob(restoreJob)));
                } catch (Throwable e) {
                    logAndClose("Exception starting remote restore!", e);
                }
            } else {
                log.info(msg("BackupTarget restore already started."));
            }
        } else {
            log.info(msg("BackupTarget MISSING restore instructions when trying to start restore!"));
        }
    }

    /**
     * Will stop restore.
     *
     * @param canceled
     */
    public void stopRestore(boolean canceled) {
        logEnter("stopRestore", "selectedForRestore=" + selectedForRestore);
        if (isSelectedForRestore()) {
            if (super.isRemoteRestoring()) {
                // The job is marked cancelled before the remote side is told, so the completion
                // state set later reflects it.
                restoreJob.setCanceled(canceled);
                if (super.isConnected()) {
                    try {
                        sendMessage(new StopRestoreMessage());
                        waitForRestoreToStop();
                    } catch (Throwable e) {
                        logAndClose("Exception stopping remote restore!", e);
                    }
                }
                // The current job's own timestamp is passed, so the stop always matches it. The
                // local stop runs even when disconnected or when the remote stop failed.
                restoreStopped(false, false, restoreJob.getSessionTimestamp());
            } else {
                log.finer(msg("Stop restore requested but NOT restoring."));
            }
        }
    }

    private void waitForRestoreToStop() {
        // The wait polls every 100 ms for at most about 2000 ms, roughly 20 polls, then proceeds
        // whether or not the remote side stopped.
        long waitTime = 2000;
        long start = System.currentTimeMillis();
        long waited = 0;
        // waited is assigned inside the condition, so the log below shows the elapsed time at the
        // last check. It stays 0 if restoring had already ended.
        while (isRemoteRestoring() && (waited = System.currentTimeMillis() - start) < waitTime) {
            ThreadUtils.delay(100);
        }
        if (finer()) {
            log.finer("... stopping restore, waited=" + waited);
        }
    }

    public void fileRestoreStarted(SecureFileVersion secureFileVersion, short handlerId, int numBlocks,
        RestoreMetadata restoreMetadata) {
        super.fileRestoreStarted(secureFileVersion);
        if (finer()) {
            logEnter("startRestoreBackupFile", "secureFileVersion=" + secureFileVersion + ", handlerId=" + handlerId
                + ", numBlocks=" + numBlocks + ", restoreMetadata=" + restoreMetadata);
        }
        // Without a job or environment the file is skipped. Data that arrives later for it is
        // ignored by restoreBackupData.
        if (restoreJob != null && restoreEnv != null) {
            FileVersion fileVersion = null;
            try {
                fileVersion = secureFileVersion.toFileVersion(restoreJob.getCipher128());

                long numSourceBytes = fileVersion.getVersion().getSourceLength();
                getRemoteRestoreStats().setCurrentFile(fileVersion.getBackupFile().getSourceFile(), numSourceBytes);

                IBackupHandler handler = BackupHandlerFactory.getHandlerInstanceById(handlerId);
                handler.init(restoreEnv, restoreControl, secureFileVersion);
                handler.initRestoreFile(fileVersion, restoreJob, numBlocks, restoreMetadata);

                // A file with blocks keeps its handler for the data messages that follow. A file
                // with no blocks is finished now by passing null data.
                if (numBlocks > 0) {
                    if (finer()) {
                        log.finer(getTargetId() + ": Start receiving restore data for "
                            + handler.getRestoreOutputFile());
                    }
                    this.restoreHandler = handler;
                } else {
                    if (finer()) {
                        log.finer(getTargetId() + ": No blocks.  Finish restore for " + handler.getRestoreOutputFile());
                    }
                    handler.restoreBackupData(null);
                }
            } catch (Throwable e) {
                log.log(Level.WARNING, msg("Exception restoring file - "
                    + (fileVersion != null ? fileVersion : secureFileVersion) + ", e=" + e), e);
                // On failure the result is built from the secure version, because the decrypted
                // version may not exist.
                fileRestoreFailed(secureFileVersion); // only problem here is we dont know the ins version
            }
        } else {
            log.fine(msg("Restore job or env have been cleared...skipping - secureFileVersion=" + secureFileVersion));
        }

    }

    public void fileRestoreFailed(SecureFileVersion secureFileVersion) {
        fileRestoreFailed(secureFileVersion, null);
    }

    @Override
    public void fileRestoreFailed(SecureFileVersion secureFileVersion, RestoreResult result) {
        super.fileRestoreFailed(secureFileVersion, result);
        IFileVersion fileVersion = decryptFileVersionForRestore(secureFileVersion, "fileRestoreFailed");
        // A failure without a result gets a generic unknown-problem result named after the source
        // path.
        if (result == null) {
            // got no reason code
            result = new RestoreResult(false, fileVersion.getBackupFile().getSourcePath());
            result.setProblemUnknown();
        }
        // The failed event fires only when the stats accept the problem result.
        if (getRemoteRestoreStats().addProblemResult(result)) {
            sendEvent(new FileRestoreFailedEvent(this, fileVersion));
        }
    }

    private IFileVersion decryptFileVersionForRestore(SecureFileVersion secureFileVersion, String msg) {
        IFileVersion fileVersion;
        try {
            fileVersion = secureFileVersion.toFileVersion(restoreJob.getCipher128());
        } catch (CryptoException e) {
            // we cant do this, so at least send back the secure file version
            DebugException d = new DebugException("CryptoException decrypting secure file version: " + msg + ", "
                + secureFileVersion + ", " + e, e);
            log.log(Level.WARNING, d.getMessage(), d);
            // If decryption fails, the secure version stands in as the IFileVersion, so events
            // still carry the file.
            fileVersion = secureFileVersion;
        }
        return fileVersion;
    }

    @Override
    public void restoreBackupData(BackupData backupData) {
        if (finer()) {
            logEnter("restoreBackupData", "backupData=" + backupData);
        }
        // Data is dropped unless a job, a handler and an environment are all present. The checks
        // come before super, so ignored data is not counted.
        if (restoreJob == null) {
            log.warning(msg("BACKUP DATA IGNORED! RestoreJob is null! backupData=" + backupData));
            return;
        }
        if (restoreHandler == null) {
            log.warning(msg("BACKUP DATA IGNORED! Restore BackupHandler is null!! backupData=" + backupData));
            return;
        }
        if (restoreEnv == null) {
            log.warning(msg("BACKUP DATA IGNORED! RestoreEnv is null!! backupData=" + backupData));
            return;
        }
        super.restoreBackupData(backupData);

        RestoreResult result = restoreHandler.restoreBackupData(backupData);
        // A null result means more blocks are expected. A non-null result means the file is
        // finished, so the handler is closed.
        if (result != null) {
            // close the handler
            restoreHandler.close();
            if (finer()) {
                log.finer(getTargetId() + ": Restore done for " + restoreHandler.getRestoreOutputFile());
            }
            if (result.isOk()) {
                fileRestoreDone(restoreHandler.getSecureFileVersion());
            } else {
                fileRestoreFailed(restoreHandler.getSecureFileVersion(), result);
            }
        }
    }

    public void restoreStarted() {
        if (finer()) {
            logEnter(msg("restoreStarted"));
        }
        // The environment is created once per restore and reused. closeRestoreEnv nulls it when
        // the restore stops.
        if (restoreEnv == null) {
            restoreEnv = new BackupHandlerEnv(this, getManifestMgr());
        }
        super.restoreStarted(restoreJob);
    }

    public void restoreStopped(boolean completed, boolean error, long sessionTimestamp) {
        RestoreJob job = restoreJob;
        if (job != null) {
            // A stop whose session timestamp differs from the current job's belongs to an earlier
            // job and is ignored. The current job is then left running. The timestamp is stamped
            // in setRestoreJob.
            if (job.getSessionTimestamp() == sessionTimestamp) {
                if (finer()) {
                    logEnter(msg("restoreStopped"));
                }
                job.setCompleted(completed, getRemoteRestoreStats().getProblemCount());
                // An error stop delays the job's resume time by an hour.
                if (error) {
                    // There was an error on the client, delay the resumeTime by 1 hour
                    log.info("Remote restore stopped due to error, delaying resume time by 1 hour");
                    job.setErrorDelay();
                }
                super.restoreStopped(job);
                // The environment and handler are closed before the job is cleared and the target
                // deselected for restore.
                closeRestoreEnv();
                clearRestoreJob();
            }
        }
    }

    // Invoked when the restore target is not ready for some reason
    public void restoreNotReady() {
        // log the event
        logEnter(msg("restoreNotReady"));
        // delay the restore job and stop it
        restoreJob.setErrorDelay();
        restoreStopped(false, false, restoreJob.getSessionTimestamp());
    }

    @Override
    public void fileRestoreDone(SecureFileVersion secureFileVersion) {
        // Completion counters are copied into the job before the handler is closed, and the last
        // restored file id is recorded.
        if (restoreJob != null && getRemoteRestoreStats() != null) {
            super.fileRestoreDone(secureFileVersion);
            restoreJob.setNumBytesRestored(getRemoteRestoreStats().getNumBytesRestored());
            restoreJob.setNumFilesRestored(getRemoteRestoreStats().getNumFilesRestored());
            IFileVersion fileVersion = decryptFileVersionForRestore(secureFileVersion, "fileRestoreDone");
            sendEvent(new FileRestoreDoneEvent(this, fileVersion));
            closeRestoreHandler();
            restoreJob.setLastRestoreFileId(secureFileVersion.getFileId());
        } else {
            log.fine(msg("The restore instructions have been cleared...skipping - " + secureFileVersion));
        }
    }

    /**
     * Return true if this is a child, or source id is 0 (used for cpc), or same as this source,
     *
     * @param sourceId
     *
     * @return true if this is a child, or source id is 0 (used for cpc, caller does not know since cpc decides), or
     *         same as this source,
     */
    private boolean isLocal(long sourceId) {
        // A child target, source id 0 or this target's own source is answered from the local
        // manifest. Other sources are asked of the remote side.
        return isChild() || sourceId == 0 || sourceId == getSourceId();
    }

    /**
     * Get the file versions of any files that are children of the given file id path.
     *
     * @param backupQueryData
     *
     * @throws IOException
     */
    public void getChildrenFileVersions(BackupQueryData backupQueryData) throws IOException {
        if (finer()) {
            logEnter("getChildrenFileVersions", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
        }
        if (isLocal(backupQueryData.getSourceId())) {
            Manifest manifest = getManifestMgr().openManifest();
            try {
                SecureFileVersionSet set = manifest.getChildrenFileVersions(backupQueryData.getFileId(),
                    backupQueryData.getTimestamp(), backupQueryData.isIncludeDeleted());
                sendEvent(new ChildrenFileVersionsEvent(this, backupQueryData, set));
            } finally {
                getManifestMgr().closeManifest(manifest);
            }
        } else {
            try {
                sendMessage(new GetChildrenFileVersionsMessage(backupQueryData));
            } catch (Throwable e) {
                logAndClose("Exception sending get children file versions!", e);
            }
        }
    }

    /**
     * Get the file versions of all files with the given file id path. Send back an AllVersionsEvent with the data.
     *
     * @param backupQueryData
     *
     * @throws IOException
     */
    public void getAllVersions(BackupQueryData backupQueryData) throws IOException {
        if (finer()) {
            logEnter("getAllVersions", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
        }
        if (isLocal(backupQueryData.getSourceId())) {
            Manifest manifest = getManifestMgr().openManifest();
            try {
                VersionSet versionSet = manifest.getVersionSet(backupQueryData.getFileId());
                sendEvent(new AllVersionsEvent(this, backupQueryData, versionSet));
            } finally {
                getManifestMgr().closeManifest(manifest);
            }
        } else {
            try {
                sendMessage(new GetAllVersionsMessage(backupQueryData));
            } catch (Throwable e) {
                logAndClose("Exception sending get all versions!", e);
            }
        }
    }

    /**
     * Search the manifest for all files that match the given regular expression.
     * <p/>
     * Sends back a SearchFileVersionsEvent with the data.
     *
     * @param backupQueryData
     * @param searchRegex
     *
     * @throws IOException
     * @throws com.renrilin.crypto.CryptoException
     *
     */
    public void searchFileVersions(BackupQueryData backupQueryData, String searchRegex, Blowfish128 cipher128)
        throws IOException, CryptoException {
        if (finer()) {
            logEnter("searchFileVersions", "idPair=" + getIdPair() + ", searchRegex=" + searchRegex
                + ", backupQueryData=" + backupQueryData);
        }

        long sourceId = backupQueryData.getSourceId();
        if (isLocal(sourceId)) {
            Manifest manifest = getManifestMgr().openManifest();
            try {
                SecureFileVersionSet fileVersionSet = manifest.searchForFileVersions(searchRegex, backupQueryData
                    .getTimestamp(), backupQueryData.isIncludeDeleted(), cipher128);
                sendEvent(new SearchFileVersionsEvent(this, backupQueryData, fileVersionSet));
            } finally {
                getManifestMgr().closeManifest(manifest);
            }
        } else {
            try {
                // Search results for another source come from a cached per-source paths file. A
                // current file is searched now. Otherwise it is rebuilt, and the search runs when
                // buildRelatedPathsFile receives the final batch.
                RelatedSourceFiles relatedFiles = getRelatedSourceFiles(sourceId);
                relatedFiles.setCritiera(backupQueryData, searchRegex);

                SecureBackupFilePaths relatedPaths = relatedFiles.getPaths();
                if (relatedPaths.isCurrent()) {
                    searchRelatedSourceFiles(relatedFiles);
                } else {
                    rebuildRelatedSourceFiles(relatedFiles);
                }
            } catch (Throwable e) {
                logAndClose("Exception in search file versions!", e);
            }
        }
    }

    private void searchRelatedSourceFiles(RelatedSourceFiles relatedFiles) throws Exception {
        BackupQueryData backupQueryData = relatedFiles.getBackupQueryData();
        String searchRegex = relatedFiles.getSearchRegex();
        // Without stored criteria there is nothing to search. This can happen when a rebuild
        // finishes before a search set them.
        if (backupQueryData != null && searchRegex != null) {
            SecureBackupFilePaths paths = relatedFiles.getPaths();
            BackupManager bm = (BackupManager) getBackupManager();
            Blowfish128 cipher128 = bm.getCipher128();
            if (cipher128 != null) {
                try {
                    paths.open();
                    Collection<FileId> fileIds = paths.getFileIdsBySourcePath(searchRegex, true, cipher128);
                    // No matching ids is answered locally with an empty set, without a remote
                    // round trip.
                    if (fileIds.size() > 0) {
                        sendMessage(new SearchFileVersionsMessage(backupQueryData, fileIds));
                    } else {
                        sendEvent(new SearchFileVersionsEvent(this, backupQueryData, new SecureFileVersionSet()));
                    }
                } finally {
                    paths.close();
                }
            } else {
                log.warning(msg("Private key MISSING when searching related source files! " + backupQueryData
                    + ", searchRegex=" + searchRegex));
            }
        }
    }

    private void rebuildRelatedSourceFiles(RelatedSourceFiles relatedFiles) throws Exception {
        long sourceId = relatedFiles.getSourceId();
        SecureBackupFilePaths paths = relatedFiles.getPaths();

        try {
            paths.open();
            // The file is emptied before requesting fresh paths, because buildRelatedPathsFile
            // only appends.
            paths.clear();
            sendMessage(new GetRelatedPathsMessage(sourceId));
        } finally {
            paths.close();
        }
    }

    /**
     * Get the contents of the given file version.
     *
     * @param backupQueryData
     *
     * @throws IOException
     */
    public void getFileContents(BackupQueryData backupQueryData) throws IOException {
        if (finer()) {
            logEnter("getFileContents", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
        }
        if (isLocal(backupQueryData.getSourceId())) {
            Manifest manifest = getManifestMgr().openManifest();
            try {
                FileContents fileContents = manifest.getFileContents(backupQueryData.getFileId(), backupQueryData
                    .getTimestamp(), backupQueryData.isIncludeDeleted());
                sendEvent(new FileContentsEvent(this, backupQueryData, fileContents));
            } finally {
                getManifestMgr().closeManifest(manifest);
            }
        } else {
            try {
                sendMessage(new GetFileContentsMessage(backupQueryData));
            } catch (Throwable e) {
                logAndClose("Exception sending get file contents!", e);
            }
        }
    }

    /**
     * Copy the given file todo set with files to immediately backup to this destination.
     *
     * @param anotherFileTodoSet another file todo set that has files to backup.
     *
     * @throws IOException
     */
    public synchronized void copyFileTodoSet(FileTodoSet anotherFileTodoSet) throws IOException {
        stopBackup(BackupStopCode.CLEAR_FILE_TODOS);
        backupQueue.copyFileTodoSet(anotherFileTodoSet);
        sendStatsChangedEvent();
    }

    /**
     * Clear the set of file todos that need an immediate backup. Also stops any backup in progress.
     */
    public synchronized void clearFileTodos() {
        stopBackup(BackupStopCode.CLEAR_FILE_TODOS);
        backupQueue.clearFileTodos();
        sendStatsChangedEvent();
    }

    /**
     * Update out of space status for this target.
     *
     * @param stats
     */
    @Override
    public boolean setOutOfSpace(OutOfSpaceStats stats) {
        boolean changed = super.setOutOfSpace(stats);
        if (changed) {
            // The backup is stopped only on the change into out of space, not when leaving it.
            if (stats != null) {
                // out of space now, stop backup - no reason to continue hammering
                stopBackup(BackupStopCode.TARGET_OUT_OF_SPACE);
            }
        }
        return changed;
    }

    /**
     * Send usage statistics message with the given arguments.
     *
     * @param sendToAuthority set true to route to authority (unless this target is the authority).
     * @param backupActivity  set true to send backup activity.
     */
    public void sendBackupUsageStats(boolean sendToAuthority, boolean backupActivity) {
        try {
            // Nothing is sent before a session exists and is authorized. backupUsageTime then
            // stays unchanged, so the periodic check retries.
            if (getSession() != null && isAuthorized()) {
                BackupUsageStats usageStats = getStats().getBackupUsageStats(backupActivity);
                sendMessage(new BackupUsageStatsMessage(usageStats));
                // An authority target does not forward usage to itself.
                if (sendToAuthority && isAuthority()) {
                    sendToAuthority = false;
                }
                // The time is recorded only after the message was sent, and it drives the 6-hour
                // idle resend in performPeriodicCheck.
                backupUsageTime = System.currentTimeMillis();
                sendEvent(new BackupUsageStatsEvent(this, usageStats, sendToAuthority));
            }
        } catch (Throwable e) {
            log.finer(msg("Problem sending backup usage stats...e=" + e));
        }
    }

    public void setRemoteBackupStats(BackupStats remoteStats) {
        if (fine()) {
            log.fine("REMOTE TARGET STATS:: " + remoteStats);
        }
        // Save back the remote manifest size
        long remoteManifestSize = remoteStats.getManifestSize();
        getStats().setRemoteManifestSize(remoteManifestSize);
        // store it
        BackupClientProperties props = (BackupClientProperties) getManifestMgr().getPropertiesWithoutInitializing();
        if (props != null) {
            props.setRemoteManifestSize(remoteManifestSize).store();
        }
        sendStatsChangedEvent();
    }

    private void closeRestoreHandler() {
        if (restoreHandler != null) {
            restoreHandler.close();
            restoreHandler = null;
        }
    }

    private void closeRestoreEnv() {
        if (restoreEnv != null) {
            restoreEnv.close();
            restoreEnv = null;
        }
        closeRestoreHandler();
    }

    /**
     * For checking and logging periodic things (all parts available if not stopping or restoring).
     */
    @Override
    public void performPeriodicCheck() {
        BackupStats stats = getStats();

        if (isUsingForBackup()) {
            // see if we have nothing to do
            int numRemainingFilesToBackup = stats.getNumRemainingFilesToBackup();
            if (numRemainingFilesToBackup == 0) {
                // if it has been longer than the update threshold then send an update
                long duration = System.currentTimeMillis() - backupUsageTime;
                // BACKUP_USAGE_SND_DELAY is 6 * 60 * 60 * 1000 = 21,600,000 ms, so an idle target
                // reports at most about every 6 hours. With backupUsageTime 0 the first check
                // sends at once.
                if (duration >= BACKUP_USAGE_SND_DELAY) {
                    log.info(msg("Periodic check: Nothing to do, indicate backup activity - stats=" + stats));
                    sendBackupUsageStats(true, true);
                }
            }
        }

        // so after an hour, push the user back into the backup queue again to see if things have cleared up
        // if they dont clear up, they'll most likely fail again and come back into the queue on scan
        if (stats.isOutOfSpace()) {
            long duration = System.currentTimeMillis() - stats.getOutOfSpaceTimestamp();
            // After one hour, 3,600,000 ms, out-of-space is cleared and validation flagged, so
            // backup is tried again.
            if (duration >= 60 * 60 * 1000) {
                setOutOfSpace(null);
                setValidationNeeded(true);
            }
        }

        // While connected send readiness check whenever
        // the time has expired since we last made the request.
        if (isConnected()) {
            long duration = System.currentTimeMillis() - getReadyCheckTime();
            // The readiness check reuses the same 6-hour interval as usage stats.
            boolean expired = duration > BACKUP_USAGE_SND_DELAY;
            if (expired) {
                sendBackupReadyCheck();
            }
        }

        super.performPeriodicCheck();
    }

    public void sendBackupReadyCheck() {
        try {
            boolean ready = isBackupReady();
            BackupNotReadyCode notReadyCode = getStats().getBackupNotReadyCode();
            log.info(msg("Sending backup readiness check - ready=" + ready + ", notReadyCode=" + notReadyCode));
            sendMessage(new BackupReadyCheckMessage(notReadyCode));
            // The check time is updated only after a successful send. A send failure closes the
            // session instead.
            setReadyCheckTime();
        } catch (MessageException e) {
            DebugException d = new DebugException(msg("Exception sending backup readiness check! Closing..." + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
            closeSession();
        }
    }

    /**
     * Return true if the target (part1) is available for backup or restore.
     *
     * @param b       the string builder to update with debug information.
     * @param restore
     *
     * @return true if the target (part1) is available for backup or restore.
     */
    public boolean isAvailable(StringBuilder b, boolean restore) {
        boolean available = true;
        String reason = null;
        RestoreJob job = getRestoreJob();
        // The checks run in order and the first failing one supplies the reason. A restore with no
        // job fails before connection is checked.
        if (restore && job == null) {
            reason = "no restore job";
            available = false;
        } else if (!isConnected()) {
            reason = "not connected";
            available = false;
        } else if (!isAuthorized()) {
            reason = "not authorized";
            available = false;
        } else if (isRemoteRestoring()) {
            reason = "restoring";
            available = false;
        } else {
            // Restoring another source's files tolerates more not-ready codes, as decided by
            // BackupNotReadyRules.
            boolean restoringRelated = restore && job.getSourceId() != getSourceId();
            if (!isBackupReady()) {
                BackupNotReadyCode notReadyCode = getStats().getBackupNotReadyCode();
                if (notReadyCode != null) {
                    boolean ok = BackupNotReadyRules.isOkForRestore(notReadyCode, restoringRelated);
                    if (!ok) {
                        reason = notReadyCode.toString();
                        available = false;
                    }
                } else {
                    reason = "UNKNOWN";
                    available = false;
                }
                // Cache maintenance and validation block availability only when the target is also
                // not ready and the restore is not for a related source.
                if (!restoringRelated) {
                    if (isCacheBeingMaintained()) {
                        reason = "cacheBeingMaintained";
                        available = false;
                    } else if (isValidating() || isValidationNeeded()) {
                        reason = "validating";
                        available = false;
                    }
                }
            }
        }
        if (!available) {
            if (b != null) {
                // The target id is formatted with pattern # so it prints without grouping
                // separators.
                b.append(MessageFormat.format("    SKIP " + (restore ? "RESTORE " : "")
                    + "({0}) - target={1,number,#}\n", reason, getTargetId()));
            }
        }
        return available;
    }

    /**
     * Returns a string with debug information about this target.
     *
     * @return a string with debug information about this target.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        if (authority) {
            sb.append(", authority=t");
        }
        sb.append(", hosted=").append(Bool.toChar(hosted));
        sb.append(", replacing=").append(Bool.toChar(replacing));
        sb.append(", selectedForBackup=").append(Bool.toChar(selectedForBackup));
        sb.append(", selectedForRestore=").append(Bool.toChar(selectedForRestore));
        sb.append(", validationNeeded=").append(Bool.toChar(validationNeeded));
        sb.append(", cacheMaintenanceState=").append(cacheMaintenanceState);
        sb.append(", hasRestoreJob=").append(this.restoreJob != null);
        sb.append(", hasRestoreEnv=").append(this.restoreEnv != null);
        sb.append(", backupUsageTime=").append(Time.getTimeString(backupUsageTime));
        sb.append(", ").append(backupQueue);
        sb.append(" ]");
        return sb.toString();
    }

    private void logEnter(String method) {
        log.entering("BackupTarget", method, getIdPair());
    }

    private void logEnter(String method, Object obj) {
        log.entering("BackupTarget", method, getIdPair() + ": " + obj);
    }

    /**
     * check never throws, so a restore handler is never stopped through this control.
     */
    private class RestoreControl implements Control {
        public void check() throws ControlException {
        }
    }

    private RelatedSourceFiles getRelatedSourceFiles(long sourceId) {
        // The map is guarded by its own lock because related-path callbacks and searches may run
        // outside the target's monitor.
        synchronized (relatedSourceFiles) {
            Long key = new Long(sourceId);
            RelatedSourceFiles related = relatedSourceFiles.get(key);
            // If the paths file cannot be created, nothing is cached and null is returned, so the
            // next call tries again.
            if (related == null) {
                try {
                    related = new RelatedSourceFiles(sourceId);
                    relatedSourceFiles.put(key, related);
                } catch (Exception e) {
                    DebugException d = new DebugException("Exception adding related backup file paths file " + e + ", "
                        + this, e);
                    log.log(Level.WARNING, d.getMessage(), d);
                }
            }
            return related;
        }
    }

    private void closeRelatedBackupFilePaths() {
        synchronized (relatedSourceFiles) {
            Collection<RelatedSourceFiles> relatedCollection = relatedSourceFiles.values();
            for (RelatedSourceFiles related : relatedCollection) {
                related.getPaths().close();
            }
        }
    }

    /**
     * Append the given source backup file paths to this target.
     * <p/>
     * This is used in search file versions...
     *
     * @param sourceId
     * @param data
     * @param done
     */
    public void buildRelatedPathsFile(long sourceId, Collection<SecureBackupFilePaths.BackupFilePathData> data,
        boolean done) {
        try {
            RelatedSourceFiles relatedFiles = getRelatedSourceFiles(sourceId);
            SecureBackupFilePaths paths = relatedFiles.getPaths();
            paths.open();
            for (SecureBackupFilePaths.BackupFilePathData pathData : data) {
                paths.writePathData(pathData);
            }
            // The search runs before the creation timestamp is set. The timestamp is what later
            // marks the file current.
            if (done) {
                searchRelatedSourceFiles(relatedFiles);
                paths.setCreatedTimestamp(System.currentTimeMillis());
            }
        } catch (Throwable e) {
            logAndClose("Exception in building related paths file / search!", e);
        }
    }

    private class RelatedSourceFiles {

        private final long sourceId;
        private final SecureBackupFilePaths paths;

        private BackupQueryData backupQueryData;
        private String searchRegex;

        public RelatedSourceFiles(long sourceId) throws IOException {
            this.sourceId = sourceId;
            // There is one paths file per source id, named cpsbfp. plus the id, under the manifest
            // path.
            String relatedPath = getManifestMgr().getManifestPath("cpsbfp." + sourceId);
            FileUtility.ensurePath(relatedPath);
            this.paths = new SecureBackupFilePaths(relatedPath);
        }

        public BackupQueryData getBackupQueryData() {
            return backupQueryData;
        }

        public String getSearchRegex() {
            return searchRegex;
        }

        public void setCritiera(BackupQueryData backupQueryData, String searchRegex) {
            this.backupQueryData = backupQueryData;
            this.searchRegex = searchRegex;
        }

        public long getSourceId() {
            return sourceId;
        }

        public SecureBackupFilePaths getPaths() {
            return paths;
        }
    }

}
