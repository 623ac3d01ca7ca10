/*
 * Coordinates backups from the local source to its targets. The inherited entity collection holds
 * the BackupTarget objects; they are created in setUp or createBackupTarget and read back as
 * snapshot lists from getBackupTargets. Changes to the license, start and stop state, the enabled
 * flag, the private key or config, and backup, restore and manifest events delivered to the
 * handleEvent overloads are turned into calls to wakeupSelector, each with a WakeupCode naming the
 * cause. Path work such as rescans, retries and which targets take part is passed on to the
 * BackupPathsManager. tearDown undoes setUp in roughly reverse order, stopping the selector first.
 */
package com.renrilin.backup;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.event.backup.BackupCompletedEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileBackupRetryEvent;
import com.renrilin.backup.event.backup.ManifestCreatedEvent;
import com.renrilin.backup.event.backup.UsingForBackupEvent;
import com.renrilin.backup.event.manifest.ArchiveMaintenanceEvent;
import com.renrilin.backup.event.manifest.CacheMaintenanceEvent;
import com.renrilin.backup.event.manifest.ManifestValidationDoneEvent;
import com.renrilin.backup.event.manifest.ManifestValidationFailedEvent;
import com.renrilin.backup.event.manifest.OutOfSpaceEvent;
import com.renrilin.backup.event.manifest.RescanEvent;
import com.renrilin.backup.event.manifest.StopScanEvent;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.exception.BackupException;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.IFileVersion;
import com.renrilin.backup.manifest.ManifestVolumeHandler;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.path.BackupPathsManager;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.MD5Value;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.filewatcher.ScheduledFileQueue;
import com.renrilin.messaging.Session;
import com.renrilin.os.RootPaths;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for managing backups from this computer to its backup targets.
 * <p/>
 * {@code setUp()} must be called before the manager is used; it registers the volume handlers, loads the given
 * targets and starts the {@code BackupSelector}, which is woken up whenever something relevant to the backup changes.
 */
public abstract class BackupManager
        extends TargetBackupManager
        implements IBackupListener {
    private static final Logger log = Logger.getLogger(BackupManager.class.getName());

    /**
     * Listener for config changes.
     */
    protected final IListener listener = new Listener(this);

    /**
     * Registered as a volume handler in setUp. It is started in setUp and again whenever backup is
     * enabled, and stopped by stop, by StopScanEvent and in tearDown.
     */
    private final BackupPathsManager backupPathsManager;

    /**
     * Selects what to back up next.
     */
    private final BackupSelector backupSelector;

    /**
     * Available system paths.
     */
    private final RootPaths roots;

    /**
     * Null until setPrivateKey accepts a key. The two ciphers below are cleared and rebuilt
     * together from its bytes, and they stay null while it is null.
     */
    private ByteArray privateKey;
    private Blowfish448 cipher448;
    private Blowfish128 cipher128;

    /**
     * Null before setUp creates it; tearDown removes it from the volume watcher.
     */
    private ManifestVolumeHandler manifestVolumeHandler;

    /**
     * Only builds the helper objects; nothing is registered, loaded or started until setUp runs.
     */
    protected BackupManager(BackupManagerContext context) {
        super(context);
        roots = new RootPaths();
        backupPathsManager = new BackupPathsManager(this);
        backupSelector = new BackupSelector(this);
    }

    public void setUp(final ILicense license, final Collection<IBackupIdentity> sourceIdentities,
                      final Collection<IBackupIdentity> targetIdentities, final IBackupListener listener,
                      final ByteArray privateKey) {
        super.setUp(license, sourceIdentities, listener);

        // tearDown later removes these same three handlers from the volume watcher.
        manifestVolumeHandler = new ManifestVolumeHandler((this));
        super.getVolumeWatcher().addHandler(manifestVolumeHandler);
        super.getVolumeWatcher().addHandler(backupPathsManager);
        super.getVolumeWatcher().addHandler(roots);
        // deletionConfirmed is false here, so installing the key during setup never calls
        // privateKeyChanged on the targets.
        setPrivateKey(privateKey, false);

        // The paths manager is set up before the loop below hands it existing targets.
        backupPathsManager.setUp();

        // Each target identity gets a BackupTarget. Only targets used for backup are given to the
        // paths manager. A target that fails is logged and skipped, so the remaining targets still
        // load.
        for (final IBackupIdentity target : targetIdentities) {
            try {
                final BackupTarget backupTarget = createBackupTarget(target);
                if (backupTarget.isUsingForBackup()) {
                    backupPathsManager.addExistingTarget(backupTarget);
                }
            } catch (final BackupException e) {
                log.log(Level.WARNING, "Exception creating backup target! target=" + target + ", - e=" + e, e);
            }
        }

        // Selector and paths manager start only after every target is loaded; the final wakeup
        // then tells the selector the setup is done.
        backupSelector.start(true);
        backupPathsManager.start();

        addConfigListeners();

        wakeupSelector(WakeupCode.SetUp);
    }

    /**
     * Logs and returns without effect until the manager is set up. Two null keys, or two equal
     * keys, count as no change and do nothing.
     */
    public void setPrivateKey(final ByteArray key, final boolean deletionConfirmed) {
        if (!isSetUp()) {
            log.info("BackupManager is not setup when setting private key. keyChecksum="
                    + (key != null ? key.getChecksum() : null) + ", deletionConfirmed=" + deletionConfirmed);
            return;
        }

        final boolean same = ((privateKey == null) && (key == null)) ||
                (((privateKey != null) && (key != null)) && key.equals(privateKey));
        if (!same) {
            final ByteArray oldKey = privateKey;
            final MD5Value oldKeyChecksum = (oldKey != null ? oldKey.getChecksum() : null);
            final MD5Value keyChecksum = (key != null ? key.getChecksum() : null);
            log.info("Private key changed. oldKeyChecksum=" + oldKeyChecksum + ", keyChecksum=" + keyChecksum);

            // Backups are stopped before the key is replaced, so none keeps running across the
            // change.
            stopAllBackups();
            this.privateKey = key;
            // Both ciphers are cleared first, so a null key leaves them null.
            cipher448 = null;
            cipher128 = null;
            if (key != null) {
                final byte[] bytes = key.array();
                // The key must be exactly 56 bytes, since 56 * 8 = 448. A 16-byte key gives 128
                // bits and throws.
                if ((bytes.length * 8) != 448) {
                    throw new DebugRuntimeException("privateKey is not " + 448 + " bits! keyChecksum=" + keyChecksum
                            + ", " + this);
                }
                cipher448 = new Blowfish448(bytes);
                // Both ciphers are built from the same 448-bit key bytes.
                cipher128 = new Blowfish128(bytes);
                // Targets hear of the new key only when the caller confirms deletion and the key
                // is non-null; clearing the key never notifies them.
                if (deletionConfirmed) {
                    log.info("PRIVATE KEY CHANGED - DELETION CONFIRMED");
                    privateKeyChanged(keyChecksum);
                }
            }
            // Every change, including clearing the key, marks all targets for revalidation and
            // wakes the selector.
            validateTargets();
        }
    }

    public boolean hasPrivateKey() {
        return ((this.privateKey != null));
    }

    public ByteArray getPrivateKey() {
        return privateKey;
    }

    public Blowfish448 getCipher448() {
        return cipher448;
    }

    public Blowfish128 getCipher128() {
        return cipher128;
    }

    @Override
    protected Collection<IBackupIdentity> getRelatedSourceIdentities(final long guid) {
        // Returns null for every guid.
        return null;
    }

    @Override
    public boolean isHostedDestination() {
        return false;
    }

    @Override
    public void tearDown() {
        if (finer()) {
            logEnter("tearDown");
        }

        // The selector is stopped first so it starts no new work while the rest shuts down.
        backupSelector.stop();

        // Pending scheduled files are flushed before the paths manager is torn down.
        backupPathsManager.flushScheduledFiles(2500L);
        backupPathsManager.tearDown();

        // stop() also stops the paths manager and sends a wakeup to the selector, which is already
        // stopped at this point.
        stop();

        // Listeners and volume handlers are removed before super.tearDown, reversing the order
        // used in setUp.
        removeConfigListeners();

        super.getVolumeWatcher().removeHandler(manifestVolumeHandler);
        super.getVolumeWatcher().removeHandler(backupPathsManager);
        super.getVolumeWatcher().removeHandler(roots);

        super.tearDown();
    }

    private void addConfigListeners() {
        // Watches the backup path set, the retention policy and the watcher no-activity interval;
        // removeConfigListeners must detach the same three.
        final BackupConfig config = getConfig();
        config.backupPaths.pathSet.addListener(listener, BackupPathsConfig.Events.PathSetModifiedEvent.class);
        config.listenForRetentionPolicyChanges(listener);
        config.watcherNoActivityInterval.addListener(listener,
                BackupConfig.Events.WatcherNoActivityIntervalModifiedEvent.class);
    }

    private void removeConfigListeners() {
        final BackupConfig config = getConfig();
        config.backupPaths.pathSet.removeListener(listener);
        config.stopListeningForRetentionPolicyChanges(listener);
        config.watcherNoActivityInterval.removeListener(listener);
    }

    @Override
    public void setLicense(final ILicense license) {
        // The old license is read before super.setLicense replaces it, so the two can be compared.
        // Both follow-up checks run only when the old and the new license are non-null.
        final ILicense old = getLicense();
        super.setLicense(license);
        // Paths manager permissions are rechecked on every call, including a null license.
        backupPathsManager.checkPermissions();

        if ((old != null) && (license != null)) {
            // A different reference id makes every target recompute its next backup time.
            if (!LangUtils.equals(license.getReferenceId(), old.getReferenceId())) {
                final List<BackupTarget> targets = getBackupTargets();
                for (final BackupTarget target : targets) {
                    target.setNextBackupTimestamp("License changed");
                }
            }

            // Only a gain of the BACKUP permission, absent before and present now, sends
            // backup-ready checks, and only to connected targets used for backup.
            if (license.isAuthorized(IBackupPermission.BACKUP) && (!old.isAuthorized(IBackupPermission.BACKUP))) {
                log.info("Backup permission added during license change, perform backup ready check. " + license);
                final List<BackupTarget> targets = getBackupTargets();
                for (final BackupTarget target : targets) {
                    if (target.isUsingForBackup() && target.isConnected()) {
                        target.sendBackupReadyCheck();
                    }
                }
            }
        }

        wakeupSelector(WakeupCode.SetLicense);
    }

    @Override
    public void start() {
        logEnter("start", "isStarted()=" + isStarted());
        // super.start runs only when not already started, but the selector is woken either way.
        if (!isStarted()) {
            super.start();
        }
        wakeupSelector(WakeupCode.StartBackupManager);
    }

    @Override
    public void stop() {
        logEnter("stop", "isStarted()=" + isStarted());
        if (isStarted()) {
            super.stop();
        }
        // The paths manager is stopped on every call, whether or not the manager was started.
        getBackupPathsManager().stop();
        wakeupSelector(WakeupCode.StopBackupManager);
    }

    /**
     * Enables or disables backup; does nothing if backup is already in the requested state.
     */
    @Override
    public synchronized void enableBackup(final boolean enabled, final BackupNotReadyCode notReadyCode) {
        if (isBackupEnabled() == enabled) {
            return;
        }

        super.enableBackup(enabled, notReadyCode);
        final WakeupCode wakeupCode;
        if (enabled) {
            wakeupCode = WakeupCode.EnableBackup;
            // Only enabling starts the paths manager; this method does not stop it when backup is
            // disabled.
            getBackupPathsManager().start();
        } else {
            wakeupCode = WakeupCode.DisableBackup;
        }

        wakeupSelector(wakeupCode);
    }

    public void wakeupSelector(final WakeupCode wakeupCode) {
        // Every selector wakeup in this class goes through here, carrying a WakeupCode that names
        // its cause.
        backupSelector.wakeup(wakeupCode);
    }

    public final BackupPathsManager getBackupPathsManager() {
        return backupPathsManager;
    }

    public RootPaths getRoots() {
        return roots;
    }

    /**
     * @param target A configuration of the BackupTarget.
     * @return The backup target. If it does not exist, it will be created.
     * @throws BackupException if the target could not be created
     */
    public BackupTarget createBackupTarget(final IBackupIdentity target)
            throws BackupException {
        if (finer()) {
            logEnter("createBackupTarget", "target=" + target);
        }
        try {
            // Targets are keyed by the local identity's guid together with the target's guid.
            final IBackupIdentity source = getSelf();
            // The identity's isTarget flag decides only whether a newly created target is used for
            // backup; an existing target is returned unchanged.
            final boolean isUsingForBackup = target.isTarget();

            boolean created = false;
            BackupTarget backupTarget;
            // Lookup and insertion happen under entitiesMonitor, so two concurrent calls here for
            // one guid pair create only one target.
            synchronized (entitiesMonitor) {
                backupTarget = getBackupTarget(source.getGuid(), target.getGuid());
                if (backupTarget == null) {
                    // The manifest path is the configured cache path plus the target guid. For
                    // example, cache path "/c" and guid 7 give "/c/7".
                    final String manifestPath = getConfig().cachePath.getValue() + "/" + target.getGuid();
                    final BackupEntityContext ctx = new BackupEntityContext(this, manifestPath, source, target);
                    backupTarget = new BackupTarget(ctx, isUsingForBackup);
                    addBackupEntity(backupTarget);
                    created = true;
                    log.fine("Backup target created - " + backupTarget);
                }
            }

            // Manifest initialization runs outside the lock and only for a newly created target
            // that is used for backup.
            if (created) {
                if (backupTarget.isUsingForBackup()) {
                    backupTarget.getManifestMgr().initialize();
                }
            }

            return backupTarget;
        } catch (final Exception e) {
            throw new BackupException("Exception creating backup target! target=" + target + ", - e=" + e, e);
        }
    }

    /**
     * @return True if the {@code BackupTarget} was found and it was connected.
     */
    public boolean connectTarget(final long sourceGuid, final long targetGuid, final Session session) {
        if (finer()) {
            logEnter("connectTarget", "targetGuid=" + targetGuid + ", session=" + session);
        }
        // When no target matches, this logs a warning and returns false; otherwise the session
        // goes to the target and the result is true.
        final BackupTarget backupTarget = getBackupTarget(sourceGuid, targetGuid);
        if (backupTarget != null) {
            backupTarget.connect(session);
            return true;
        } else {
            log.warning("No backup target for targetGuid=" + targetGuid);
        }
        return false;
    }

    public BackupTarget authorizeTarget(final long sourceGuid, final long targetGuid) {
        if (finer()) {
            logEnter("authorizeTarget", "targetGuid=" + targetGuid);
        }
        // Returns null when no target matches, so callers must check the result.
        final BackupTarget backupTarget = getBackupTarget(sourceGuid, targetGuid);
        if (backupTarget != null) {
            backupTarget.authorize();
            wakeupSelector(WakeupCode.ValidateTargets); // its validation is due now
        } else {
            log.warning("No backup target for targetGuid=" + targetGuid);
        }
        return backupTarget;
    }

    @Override
    public boolean disconnect(final long sourceId, final Session session) {
        // The selector is woken after the inherited disconnect, whatever that returned.
        final boolean disconnected = super.disconnect(sourceId, session);

        wakeupSelector(WakeupCode.Disconnect);

        return disconnected;
    }

    @Override
    protected String buildManifestPath(final IBackupIdentity source) {
        // The source's own manifest path is used first. Otherwise the configured path is used and
        // stored on the source, so later calls take the first branch.
        String manifestPath = source.getManifestPath();
        if (!LangUtils.hasValue(manifestPath)) {
            manifestPath = getConfig().manifestPath.getValue();
            if (!LangUtils.hasValue(manifestPath)) {
                throw new DebugRuntimeException("manifestPath is NULL! " + this);
            }
            source.setManifestPath(manifestPath);
        }
        final long pathGuid;
        // A child source uses its parent's guid and so shares its directory. For example, base
        // "/m" and parent guid 42 give "/m/42".
        if (source.isChild()) {
            pathGuid = source.getParentGuid().longValue();
        } else {
            pathGuid = source.getGuid();
        }
        return manifestPath + "/" + pathGuid;
    }

    public void watcherUnavailable() {
    }

    /**
     * @return A snapshot copy of all backup targets.
     */
    public List<BackupTarget> getBackupTargets() {
        // The list is filled once from the entity collection, so later additions or removals do
        // not change it; entities that are not targets are left out.
        final List<BackupTarget> copy = new ArrayList<BackupTarget>(getEntities().size());
        for (final BackupEntity entity : getEntities()) {
            if (entity instanceof BackupTarget) {
                copy.add((BackupTarget) entity);
            }
        }
        return copy;
    }

    /**
     * True as soon as one target is used for backup; false when there are no targets.
     */
    public boolean hasBackupTargetsBeingUsed() {
        final List<BackupTarget> backupTargets = getBackupTargets();
        for (final BackupTarget backupTarget : backupTargets) {
            if (backupTarget.isUsingForBackup()) {
                return true;
            }
        }
        return false;
    }

    public BackupTarget getBackupTarget(final long targetId) {
        // Looks up a target owned by this local source, using the target guid.
        return getBackupTarget(getSelf().getGuid(), targetId);
    }

    protected BackupTarget getBackupTarget(final long sourceGuid, final long targetGuid) {
        // An entity of another type under the same guid pair yields null.
        final BackupEntity entity = getBackupEntity(true, sourceGuid, targetGuid);
        if ((entity != null) && (entity instanceof BackupTarget)) {
            return (BackupTarget) entity;
        }
        return null;
    }

    public void removeBackupTarget(final long sourceId, final long targetId) {
        if (removeBackupEntity(true, sourceId, targetId)) {
            log.fine("BackupTarget removed! - targetId=" + targetId);
        }
    }

    public void deleteBackupTarget(final BackupTarget target) {
        // The remote id is read before deletion for the log line. The target is removed from the
        // paths manager even when deleteBackupEntity returns false.
        final long targetId = target.getRemoteId();
        if (deleteBackupEntity(target)) {
            log.fine("BackupTarget deleted! - targetId=" + targetId);
        }
        backupPathsManager.removeTarget(target);
    }

    public void setRequestedBackupTarget(final Long id) {
        // Hands the id, which may be null, straight to the selector.
        backupSelector.setRequestedTarget(id);
    }

    // --------------------------------------------------------------------------
    // Manifest events
    // --------------------------------------------------------------------------

    public void handleEvent(final ManifestValidationDoneEvent event) {
        final BackupEntity entity = event.getBackupEntity();

        log.finer("ManifestValidationDone: backupEntity=" + entity);
        wakeupSelector(WakeupCode.ValidationDone);
    }

    public void handleEvent(final ManifestValidationFailedEvent event) {
        final BackupEntity entity = event.getBackupEntity();

        log.finer("ManifestValidationFailed: backupEntity=" + entity);
        // A failed validation does not wake the selector here; it asks the paths manager for a
        // rescan instead.
        getBackupPathsManager().rescan();
    }

    public void handleEvent(final StopScanEvent event) {
        final BackupEntity entity = event.getBackupEntity();
        log.finer("StopScanEvent: backupEntity=" + entity);
        // Stops path scanning only; the selector is not woken.
        getBackupPathsManager().stop();
    }

    public void handleEvent(final RescanEvent event) {
        final BackupEntity entity = event.getBackupEntity();
        log.finer("RescanEvent: error=" + event.isError() + ", backupEntity=" + entity);
        // Error rescans go to errorRescan, normal ones to rescan.
        if (event.isError()) {
            getBackupPathsManager().errorRescan();
        } else {
            getBackupPathsManager().rescan();
        }
    }

    // --------------------------------------------------------------------------
    // IBackupListener Methods
    // --------------------------------------------------------------------------

    public void handleEvent(final BackupReadyEvent event) {
        final BackupEntity entity = event.getBackupEntity();

        log.finer("BackupReady: backupEntity=" + entity);
        wakeupSelector(WakeupCode.BackupReady);
    }

    public void handleEvent(final BackupNotReadyEvent event) {
        final BackupEntity entity = event.getBackupEntity();

        log.finer("BackupNotReady: backupEntity=" + entity);
        wakeupSelector(WakeupCode.BackupNotReady);
    }

    public void handleEvent(final UsingForBackupEvent event) {
        final BackupEntity entity = event.getBackupEntity();

        log.finer("UsingForBackup: backupEntity=" + entity);

        // Only BackupTarget entities change the paths manager's set of targets; other entities are
        // logged and cause no wakeup.
        if (entity instanceof BackupTarget) {
            final BackupTarget target = (BackupTarget) entity;
            final WakeupCode wakeupCode;
            if (event.isUsing()) {
                wakeupCode = WakeupCode.UsingForBackup;
                backupPathsManager.addNewTarget(target);
            } else {
                wakeupCode = WakeupCode.NotUsingForBackup;
                backupPathsManager.removeTarget(target);
            }
            wakeupSelector(wakeupCode);
        }
    }

    public void handleEvent(final BackupStartedEvent event) {
        final BackupEntity entity = event.getBackupEntity();
        log.finer("BackupStarted: backupEntity=" + entity);
        // A started backup only refreshes stats; the selector is not woken.
        updateScheduledFileStats(entity);
    }

    public void handleEvent(final BackupStoppedEvent event) {
        final BackupEntity entity = event.getBackupEntity();
        log.finer("BackupStopped: backupEntity=" + entity);
        updateScheduledFileStats(entity);
        wakeupSelector(WakeupCode.BackupStopped);
    }

    public void handleEvent(final BackupCompletedEvent event) {
        final BackupEntity entity = event.getBackupEntity();
        log.finer("BackupCompleted: backupEntity=" + entity);
        updateScheduledFileStats(entity);
        wakeupSelector(WakeupCode.BackupCompleted);
    }

    private void updateScheduledFileStats(final BackupEntity entity) {
        // Copies the paths manager's scheduled-file queue figures into the entity's stats when a
        // backup starts, stops or completes.
        final BackupStats stats = entity.getStats();
        final ScheduledFileQueue.ScheduledFileStats schedStats = backupPathsManager.getScheduledFileQueueStats();
        stats.updateScheduleFileStats(schedStats);
    }

    public void handleEvent(final FileBackupDoneEvent event) {
        final BackupEntity entity = event.getBackupEntity();
        final IFileVersion fv = event.getFileVersion();
        log.finer("FileBackupDone: " + fv + ", backupEntity=" + entity);
    }

    public void handleEvent(final FileBackupRetryEvent event) {
        final BackupEntity entity = event.getBackupEntity();
        final BackupFile bf = event.getBackupFile();
        log.finer("FileBackupRetry: " + bf + ", backupEntity=" + entity);
        final boolean hostedDestination;
        // Entities that are not targets count as not hosted.
        if (entity instanceof BackupTarget) {
            hostedDestination = ((BackupTarget) entity).isHosted();
        } else {
            hostedDestination = false;
        }
        // The retry is queued by the backup file's source file.
        getBackupPathsManager().addRetry(bf.getSourceFile(), hostedDestination);
    }

    public void handleEvent(final RestoreStartedEvent event) {
        final BackupEntity entity = event.getBackupEntity();
        log.finer("RestoreStarted: backupEntity=" + entity);
    }

    public void handleEvent(final RestoreStoppedEvent event) {
        final BackupEntity entity = event.getBackupEntity();
        log.finer("RestoreStopped: completed=" + event.getRestoreJob().isCompleted()
                + ", canceled=" + event.getRestoreJob().isCanceled()
                + ", backupEntity=" + entity);
        wakeupSelector(WakeupCode.RestoreStopped);
    }

    public void handleEvent(final FileRestoreDoneEvent event) {
        final BackupEntity entity = event.getBackupEntity();
        final IFileVersion fv = event.getFileVersion();
        log.finer("FileRestoreDone: " + fv + ", backupEntity=" + entity);
    }

    public void handleEvent(final FileRestoreFailedEvent event) {
        final BackupEntity entity = event.getBackupEntity();
        final IFileVersion fv = event.getFileVersion();
        log.finer("FileRestoreFailed: " + fv + ", backupEntity=" + entity);
    }

    public void handleEvent(final ArchiveMaintenanceEvent event) {
        final BackupEntity entity = event.getBackupEntity();
        log.finer("ArchiveMaintenanceEvent: backupEntity=" + entity);
        final ArchiveMaintenanceStats stats = event.getStats();
        // Wakes the selector only when stats are present and show maintenance no longer running;
        // events sent while it runs are ignored.
        if ((stats != null) && !stats.isRunning()) {
            wakeupSelector(WakeupCode.ArchiveMaintenance);
        }
    }

    public void handleEvent(final CacheMaintenanceEvent event) {
        final BackupEntity entity = event.getBackupEntity();
        log.finer("CacheMaintenanceEvent: backupEntity=" + entity);
        final ArchiveMaintenanceStats stats = event.getStats();
        // Same rule as archive maintenance, with its own wakeup code.
        if ((stats != null) && !stats.isRunning()) {
            wakeupSelector(WakeupCode.CacheMaintenance);
        }
    }

    public void handleEvent(final OutOfSpaceEvent event) {
        final BackupEntity entity = event.getBackupEntity();
        log.finer("OutOfSpaceEvent: backupEntity=" + entity);
        wakeupSelector(WakeupCode.OutOfSpace);
    }

    // --------------------------------------------------------------------------
    // Config events
    // --------------------------------------------------------------------------

    public void handleEvent(final BackupPathsConfig.Events.PathSetModifiedEvent event) {
        // The path config is marked as modified before every target is sent for revalidation.
        getConfig().backupPaths.setLastModifiedToNow();
        validateTargets();
    }

    public void handleEvent(final BackupConfig.Events.RetentionPolicyModifiedEvent event) {
        getConfig().backupPaths.setLastModifiedToNow();
        // A retention change also counts as a path change, and its time is recorded in epoch
        // milliseconds.
        getConfig().retentionPolicyLastModified.setValue(System.currentTimeMillis());
        validateTargets();
    }

    public void handleEvent(final BackupConfig.Events.WatcherNoActivityIntervalModifiedEvent event) {
        // Have every target recalculate its next backup time.
        final List<BackupTarget> targets = getBackupTargets();
        for (final BackupTarget target : targets) {
            target.setNextBackupTimestamp("Watcher interval changed");
        }
    }

    public void handleEvent(final ManifestCreatedEvent event) {
    }


    private void stopAllBackups() {
        final List<BackupTarget> targets = getBackupTargets();
        for (final BackupTarget target : targets) {
            // Each target is stopped with the NORMAL code; setPrivateKey calls this before
            // swapping the key.
            target.stopBackup(BackupStopCode.NORMAL);
        }
    }

    public void validateTargets() {
        final List<BackupTarget> targets = getBackupTargets();
        for (final BackupTarget target : targets) {
            // Every target is flagged before the single wakeup, so the selector sees all the flags
            // already set.
            target.setValidationNeeded(true);
        }
        wakeupSelector(WakeupCode.ValidateTargets);
    }

    private void privateKeyChanged(final MD5Value privateKeyChecksum) {
        final List<BackupTarget> targets = getBackupTargets();
        for (final BackupTarget target : targets) {
            // Each target receives the new key's checksum, not the key itself.
            target.privateKeyChanged(privateKeyChecksum);
        }
    }

    public abstract long calculateNextBackupTimestamp(boolean isOnce);

    public long getFileRetryDelay(final boolean hostedDestination) {
        final long delay;
        final ILicense lic = getLicense();
        // REALTIME is checked first, so it decides the delay even for hosted destinations.
        if (lic.isAuthorized(IBackupPermission.REALTIME)) {
            long backupChangesAfter = getConfig().watcherNoActivityInterval.getValue();
            // Intervals below one minute are raised to 60000 ms. For example, 30000 becomes 60000
            // and the method returns 50000.
            if (backupChangesAfter < 60000L) {
                backupChangesAfter = 60000L;
            }
            delay = backupChangesAfter;
        } else if (hostedDestination && lic.isAuthorized(IBackupPermission.HOSTED)) {
            // One hour for hosted destinations with HOSTED permission, so 3590000 is returned.
            // Every other case waits one day and returns 86390000.
            delay = 3600000L;
        } else {
            delay = 86400000L;
        }
        return delay - 10000L; // 10 seconds early
    }


    public RetentionPolicy getRetentionPolicy() {
        final RetentionPolicy policy = getConfig().getVersionRetentionPolicy();
        return policy;
    }

    @Override
    public void log() {
        // Adds the selector, roots and paths manager state to the inherited log output.
        super.log();
        log.config("BackupManager.backupSelector=" + backupSelector);
        log.config("BackupManager.roots=" + roots);
        backupPathsManager.log();
    }

    private void logEnter(final String method) {
        log.entering("BackupManager", method);
    }

    private void logEnter(final String method, final Object obj) {
        log.entering("BackupManager", method, obj);
    }

    // --------------------------------------------------------------------------
    // Object Methods
    // --------------------------------------------------------------------------

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("BackupManager[");
        buffer.append(super.toString());
        // Appends only whether a key is set, never its bytes or checksum.
        buffer.append(", hasPrivateKey=").append(hasPrivateKey());
        buffer.append("]");
        return buffer.toString();
    }

}
