/*
 * Holds the shared connection, status and manifest state for one side of a backup pairing between
 * a source identity and a target identity. The constructor builds a ManifestConfiguration with
 * this object as handler and gets the manifest manager, which owns the BackupStats that every
 * status setter here writes into. connect installs a session after reset() clears per-connection
 * state; disconnect, logAndClose and closeEntity tear it down through reset() again. Backup and
 * restore lifecycle callbacks update stats, persist timestamps and send events through the backup
 * manager. Manifest maintenance runs later as queued ABackupWork inner classes, and RateChecker
 * samples session transfer rates at most every 10 seconds.
 */
package com.renrilin.backup;

import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStatsChangedEvent;
import com.renrilin.backup.event.backup.ManifestCreatedEvent;
import com.renrilin.backup.event.backup.UsingForBackupEvent;
import com.renrilin.backup.event.manifest.ArchiveMaintenanceEvent;
import com.renrilin.backup.event.manifest.OutOfSpaceEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupClientProperties;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SyncHandler;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.Serializer;
import com.renrilin.lang.Bool;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Throttler;
import com.renrilin.utils.Time;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for BackupSource and BackupTarget.
 * @see com.renrilin.backup.BackupSource
 * @see com.renrilin.backup.BackupTarget
 */
public abstract class BackupEntity implements ManifestManager.IManifestManagerHandler {

	/**
	 * One logger for all entities; msg() appends toString(), so each log line carries the entity's
	 * full state.
	 */
	private static final Logger log = Logger.getLogger(BackupEntity.class.getName());

	/**
	 * 6 * 60 * 60 * 1000 = 21,600,000 milliseconds.
	 */
	protected static final long READY_CHECK_CLIENT_DEFAULT_SND_DELAY = 6 * 60 * 60 * 1000; // 6 hours
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds.
	 */
	protected static final long READY_CHECK_SERVER_RCV_DELAY = 24 * 60 * 60 * 1000; // 24 hours

	/**
	 * Codes are ordered so that a smaller value means a nearer peer; compareDistance depends on
	 * that numeric order.
	 */
	public interface Distance {

		public static final int DIRECT = 0;
		public static final int LAN = 1;
		public static final int WAN = 2;
	}

	/**
	 * Fixed at construction by comparing the user ids of the source and target identities.
	 */
	private final boolean sameOwner;
	private final boolean sameIdentity;

	/**
	 * True when either identity is a child; it changes toString output and suppresses the
	 * restore-stopped event for a direct child source.
	 */
	private final boolean child;
	private final TargetBackupManager backupManager;
	/**
	 * Null while disconnected; connect sets it and disconnect clears it, but reset() and
	 * closeSession() leave the field in place.
	 */
	private Session session;
	private final ManifestManager manifestMgr;
	/**
	 * A new handler is created on each connect; reset() and connect() close the old one without
	 * nulling the field.
	 */
	private SyncHandler syncHandler;
	private boolean authorized;
	private boolean usingForBackup;
	/**
	 * Kept in step with the not-ready code in the stats by setBackupReady: it is true exactly when
	 * that code is null.
	 */
	private boolean backupReady;
	private boolean backingUp;
	/**
	 * Replaced by a fresh object in the constructor and at each started restore, so counts never
	 * carry over between restores.
	 */
	private RestoreStats remoteRestoreStats;

	/**
	 * Rate limits gatherRate(), which many lifecycle callbacks call on every event.
	 */
	private final RateChecker rateChecker;
	/**
	 * Only closeSession() sets this, and only when a session exists; reset() and connect() clear
	 * it.
	 */
	private boolean closing;

	private long connectTime;

	private boolean validating;

	private long validateTime;

	/**
	 * Fixed by the runtime class, so the superclass constructor can branch on it before any
	 * subclass code runs.
	 */
	final boolean isBackupTarget;

	private ArchiveMaintenanceStats archiveMaintenanceStats;

	/**
	 * Only written through setKeepBlockState, which logs each change; reset() returns it to 0.
	 */
	private byte keepBlockState = 0;

	/**
	 * setOutOfSpace zeroes this whenever the out-of-space state flips.
	 */
	private long lastShouldRunMaintenanceTimestamp;

	/**
	 * Stamped by connect() and zeroed by reset().
	 */
	private long readyCheckTime;

	/**
	 * @param context source, target, backup manager and manifest path
	 * @param isUsingForBackup
	 */
	protected BackupEntity(BackupEntityContext context, boolean isUsingForBackup) {
		// Both identities come from the context; the ids compared here fix sameIdentity and
		// sameOwner for the entity's lifetime.
		IBackupIdentity source = context.getSource();
		IBackupIdentity target = context.getTarget();
		sameIdentity = source.getGuid() == target.getGuid();
		sameOwner = source.getUserId() == target.getUserId();
		this.child = source.isChild() || target.isChild();
		backupManager = context.getBackupManager();
		// Computed first because the soft-delete setting below is read only for non-target
		// entities.
		isBackupTarget = this instanceof BackupTarget;
		boolean softDeleteOfFiles = false;
		String manifestPath = context.getManifestPath();
		// Targets always pass false for soft delete; only other entities read the configured
		// value.
		if (!isBackupTarget) {
			softDeleteOfFiles = backupManager.getConfig().softDeleteOfFiles.getValue();
			if (softDeleteOfFiles)
				log.info("Soft delete of files ENABLED");
		}

		long blockArchiveDataFileSize;
		blockArchiveDataFileSize = backupManager.getConfig().blockArchiveDataFileSize.getValue();

		// The handler and the using-for-backup flag are set before getInstance, so the manager is
		// created with both and its callbacks, such as manifestDirCreated, reach this entity.
		ManifestConfiguration config = new ManifestConfiguration(backupManager.getManifestManagerClass(), manifestPath,
				source.getGuid(), target.getGuid(), isBackupTarget, softDeleteOfFiles, blockArchiveDataFileSize);
		config.setHandler(this);
		config.setUsingForBackup(isUsingForBackup);
		this.manifestMgr = ManifestManager.getInstance(config);
		manifestMgr.setNewManifestPath(manifestPath);
		usingForBackup = isUsingForBackup;
		// Must follow the manifestMgr assignment, because RestoreStats takes its source and target
		// ids from the manifest manager.
		resetRestoreStats();
		// Its nextCheck starts at the current time, so the first gatherRate() with a session
		// samples at once.
		rateChecker = new RateChecker();

	}

	public boolean isBackupTarget() {
		return isBackupTarget;
	}

	public boolean isSameOwner() {
		return sameOwner;
	}

	public boolean isSameIdentity() {
		return sameIdentity;
	}

	public boolean isChild() {
		return child;
	}

	/**
	 * A new object discards all previous restore counts rather than clearing the old one.
	 */
	private void resetRestoreStats() {
		remoteRestoreStats = new RestoreStats(getSourceId(), getTargetId(), isBackupTarget());
	}

	/**
	 * Clears all per-connection flags, timestamps and the sync handler, then releases the manifest
	 * manager; the stats writes come first because the stats are reached through that manager.
	 */
	protected void reset() {
		authorized = false;
		setBackupReady(BackupNotReadyCode.NOT_AVAILABLE);
		setKeepBlockState((byte) 0, "reset()");
		closing = false;
		connectTime = 0;
		readyCheckTime = 0;
		setValidating(false);
		validateTime = 0;
		closeSyncHandler();
		getManifestMgr().release();
	}

	/**
	 * A closed session is ignored with a warning; otherwise the old connection state is reset
	 * before the new session is stored and a fresh SyncHandler is built for it.
	 */
	void connect(Session session) {
		if (finer())
			logEnter("connect", "session=" + session);
		if (session.isClosed()) {
			log.warning(msg("connect() called but session is CLOSED " + session));
			return;
		}
		reset();
		this.session = session;
		closing = false;
		connectTime = System.currentTimeMillis();
		setReadyCheckTime();
		closeSyncHandler();
		this.syncHandler = new SyncHandler(this);
	}

	/**
	 * @param session if null, disconnects whatever session is current
	 * @return false if the session doesn't match
	 */
	public final boolean disconnect(Session session) {
		// The mismatch check applies only when both sessions are non-null. For example, a current
		// id of 5 and a passed id of 7 returns false and changes nothing, while a null argument
		// always disconnects.
		if ((session != null) && (this.session != null) && (session.getSessionId() != this.session.getSessionId())) {
			log.warning(msg("Session doesn't match during disconnect. disconnected session=" + session));
			return false;
		}
		this.session = null;
		reset();
		sendStatsChangedEvent();
		log.info(msg("DISCONNECTED. " + session));
		return true;
	}

	/**
	 * Returns false when there is no session.
	 */
	public boolean isSiteLocal() {
		Session session = getSession();
		if (session != null)
			return session.isSiteLocal();
		return false;
	}

	/**
	 * Returns false when there is no session.
	 */
	public boolean isDirect() {
		Session session = getSession();
		if (session != null)
			return session.isDirect();
		return false;
	}

	public boolean isNear() {
		return isDirect() || isSiteLocal();
	}

	/**
	 * Direct is checked first, so a session that is both direct and site-local reports DIRECT (0).
	 */
	public int getDistance() {
		if (isDirect())
			return Distance.DIRECT;
		if (isSiteLocal())
			return Distance.LAN;
		return Distance.WAN;
	}

	/**
	 * Negative means this entity is nearer; for example, this LAN (1) against another WAN (2)
	 * gives -1.
	 */
	public int compareDistance(BackupEntity other) {
		int thisDistance = getDistance();
		int otherDistance = other.getDistance();
		return thisDistance < otherDistance ? -1 : (thisDistance == otherDistance ? 0 : 1);
	}

	public long getConnectTime() {
		return connectTime;
	}

	protected long getReadyCheckTime() {
		return readyCheckTime;
	}

	protected void setReadyCheckTime() {
		readyCheckTime = System.currentTimeMillis();
	}

	public boolean isValidating() {
		return validating;
	}
	

	/**
	 * The flag is mirrored into the manifest manager's stats so that reports see it.
	 */
	public void setValidating(boolean validating) {
		this.validating = validating;
		getStats().setValidating(validating);
	}

	public long getValidateTime() {
		return validateTime;
	}

	public void setValidateTime() {
		validateTime = System.currentTimeMillis();
	}

	public long getLastShouldRunMaintenanceTimestamp() {
		return lastShouldRunMaintenanceTimestamp;
	}

	public void setLastShouldRunMaintenanceTimestamp(long lastShouldVerifyTimestamp) {
		lastShouldRunMaintenanceTimestamp = lastShouldVerifyTimestamp;
	}

	/**
	 * Private, so only the backup lifecycle methods change it, and the stats copy always changes
	 * with it.
	 */
	private void setBackingUp(boolean backingUp) {
		this.backingUp = backingUp;
		getStats().setBackingUp(backingUp);
	}

	/*******************
	 * Public methods *
	 *****************/

	public void closeEntity() {
		// The session is closed only for a direct connection; disconnect(null) then runs anyway,
		// so the entity ends with no session and released manifest files in every case.
		if (finer())
			logEnter("closeEntity");
		if (isDirect()) {
			closeSession();
		}
		disconnect(null);
		manifestMgr.closeFiles();
		manifestMgr.release();
		if (fine())
			log.fine(msg("closeEntity."));
	}

	/**
	 * The work runs later on the backup queue; the given timestamp is returned unchanged so the
	 * caller can match the result of the dump.
	 */
	public long dumpManifest(long dumpTimestamp, boolean includeDetails, boolean decryptFiles) {
		getBackupManager().enqueueBackupWork(new DumpManifestWork(this, dumpTimestamp, includeDetails, decryptFiles));
		return dumpTimestamp;
	}

	public void verifyBlockManifest(boolean deep) {
		getBackupManager().enqueueBackupWork(new VerifyBlockManifestWork(this, deep));
	}

	public void diagnoseBlockManifest(boolean verifyChecksums, boolean dumpToCSV) {
		getBackupManager().enqueueBackupWork(new DiagnoseBlockManifestWork(this, verifyChecksums, dumpToCSV));
	}

	public void repairFileManifest() {
		getBackupManager().enqueueBackupWork(new RepairFileManifestWork(this));
	}

	public abstract void clearManifest();

	/**
	 * A closed session still held in the field counts as not connected.
	 */
	public boolean isConnected() {
		return session != null && !session.isClosed();
	}

	public boolean isClosing() {
		return closing;
	}

	/**
	 * The code is used only in the log line; passing null to setBackupReady marks the entity
	 * ready.
	 */
	public void backupReady(BackupNotReadyCode notReadyCode) {
		setBackupReady(null);
		log.info(msg("= Backup ready! (Previously not ready: " + notReadyCode + ") " + getStats()));
	}

	/**
	 * Validation is stopped too, so a not-ready entity never reports itself as validating.
	 */
	public void backupNotReady(BackupNotReadyCode notReadyCode) {
		setBackupReady(notReadyCode);
		setValidating(false);
		log.info(msg("= Backup NOT ready! " + getStats()));
	}

	/**
	 * A null code means ready; any non-null code means not ready and is recorded in the stats.
	 */
	private void setBackupReady(BackupNotReadyCode notReadyCode) {
		backupReady = (notReadyCode == null);
		getStats().setBackupNotReadyCode(notReadyCode);
	}

	public boolean isBackupReady() {
		return backupReady;
	}

	public boolean isAuthorized() {
		return authorized;
	}

	void authorize() {
		if (finer())
			logEnter("authorize");
		authorized = true;
	}

	public boolean isUsingForBackup() {
		return usingForBackup;
	}

	/**
	 * Synchronized, and a no-op returning false when the value is unchanged. On enabling, the
	 * manifest is initialized before the synchronous event so listeners see it ready; on disabling
	 * with deletion allowed, the manifest is deleted after the event and any out-of-space state is
	 * cleared.
	 */
	public synchronized boolean setUsingForBackup(boolean usingForBackup, boolean okToDeleteManifest) {
		boolean changed = this.usingForBackup != usingForBackup;
		if (changed) {
			this.usingForBackup = usingForBackup;
			if (usingForBackup) {
				log.info("Using for backup - " + getIdPair() + ", initializing manifest.");
				this.checkManifestInitialization();
			}
			sendEventSynchronously(new UsingForBackupEvent(this, usingForBackup));
			if (!this.usingForBackup && okToDeleteManifest) {
				log.info("Not using for backup - " + getIdPair() + ", deleting manifest.");
				manifestMgr.delete();
				if (getStats().isOutOfSpace()) {
					setOutOfSpace(null);
				}
			}
		}
		return changed;
	}

	/**
	 * Returns false without touching the manager when the entity is not used for backup.
	 */
	public boolean checkManifestInitialization() {
		if (isUsingForBackup())
			return manifestMgr.initialize();
		return false;
	}

	public void performPeriodicCheck() {
		getManifestMgr().closeFilesIfUnused();
	}

	public void gatherRate() {
		rateChecker.gatherRate();
	}

	/**
	 * The stats belong to the manifest manager, so reset() and release do not change which object
	 * this returns.
	 */
	public BackupStats getStats() {
		return getManifestMgr().getStats();
	}

	protected void sendStatsChangedEvent() {
		sendEvent(new BackupStatsChangedEvent(this));
	}

	public RestoreStats getRemoteRestoreStats() {
		return remoteRestoreStats;
	}

	/*************
	 * Services *
	 ***********/

	public void sendEvent(IBackupEvent event) {
		backupManager.sendEvent(event);
	}

	/**
	 * Goes through the backup manager like sendEvent, but by the synchronous path.
	 */
	public void sendEventSynchronously(IBackupEvent event) {
		backupManager.sendEventSynchronously(event);
	}

	public Session getSession() {
		return session;
	}

	/**
	 * Returns 0 when there is no session.
	 */
	public long getSessionId() {
		return session != null ? session.getSessionId() : 0L;
	}

	/**
	 * Only flags closing and closes the session; the session field stays set until disconnect().
	 */
	public void closeSession() {
		if (finer())
			logEnter("closeSession");
		if (session != null) {
			closing = true;
			session.close();
		}
	}

	public final void logAndClose(String msg, Throwable e) {
		logAndClose(msg, e, false);
	}

	public final void logAndCloseWithManifestCheck(String msg, Throwable e) {
		logAndClose(msg, e, true);
	}

	/**
	 * @param msg
	 * @param e
	 * @param checkManifest if true, an uninitialized manifest is logged without a stack trace
	 */
	private void logAndClose(String msg, Throwable e, boolean checkManifest) {
		boolean initialized = false;
		if (checkManifest) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				Thread.currentThread().interrupt();
			}
			initialized = getManifestMgr().isInitializedWithoutConfirming();
		}
		if (checkManifest && (!initialized)) {
			log.warning(msg(msg + " ...closing, e=" + e));
		} else if (e instanceof MessageException) {
			log.warning(msg("MessageException: " + msg + ", e=" + e));
		} else {
			DebugException d = new DebugException(msg(msg + " ...closing, e=" + e), e);
			log.log(Level.WARNING, d.getMessage(), d);
		}

		// reset() clears closing first, then closeSession() sets it again, so the entity ends
		// marked as closing with its session closed.
		reset();
		closeSession();
		manifestMgr.closeFiles();
	}

	public void sendMessage(IMessage message) throws MessageException {
		// Throws instead of sending unless a session exists and authorize() has run since the last
		// reset().
		if (session == null || !authorized) {
			String msg = msg("Attempting to send a message and BackupEntity is NOT connected or remote is NOT authorized! - message="
					+ message + ", authorized=" + authorized + ", session=" + session);
			throw new MessageException(msg);
		}
		session.sendMessage(message);
	}

	/*****************
	 * Parent Chain *
	 ***************/

	public TargetBackupManager getBackupManager() {
		return backupManager;
	}

	/*************
	 * Children *
	 ***********/

	public BackupId getBackupId() {
		return manifestMgr.getBackupId();
	}

	public long getSourceId() {
		return manifestMgr.getSourceId();
	}

	public long getTargetId() {
		return manifestMgr.getTargetId();
	}

	public String getIdPair() {
		return getBackupId().toString();
	}

	/**
	 * A target entity reports its target id; any other entity reports its source id.
	 */
	public long getRemoteId() {
		return this instanceof BackupTarget ? getTargetId() : getSourceId();
	}

	public ManifestManager getManifestMgr() {
		return manifestMgr;
	}

	protected final SyncHandler getSyncHandler() {
		return syncHandler;
	}

	protected final void closeSyncHandler() {
		if (syncHandler != null)
			syncHandler.close();
	}

	/*******************
	 * Common status *
	 *****************/

	public boolean isInUse() {
		// In use while validating, backing up or serving a remote restore.
		return isValidating() || isBackingUp() || isRemoteRestoring();
	}

	public boolean isBackingUp() {
		return backingUp;
	}

	public void backupStarted() {
		if (finer())
			logEnter("backupStarted", "backingUp=" + backingUp);
		// The flag is set before stats are read so the log line and event reflect the running
		// state.
		setBackingUp(true);
		BackupStats stats = getStats();
		log.info(msg("== Backup STARTED! " + stats.toProgressString() + ", throttler="
				+ backupManager.getThrottler().getInfo()));
		gatherRate();
		// The remaining counts come from the stats at start and travel with the started event.
		int numFilesTodo = stats.getNumRemainingFilesToBackup();
		long numBytesTodo = stats.getNumRemainingSourceBytes();
		sendEvent(new BackupStartedEvent(this, numFilesTodo, numBytesTodo));
	}

	public void backupStopped(BackupStopCode stopReasonCode) {
		if (finer())
			logEnter("backupStopped", "backingUp=" + backingUp + ", isConnected=" + isConnected() + ", stopReasonCode="
					+ stopReasonCode);
		// The stop code is only logged; stopped and completed both go through
		// backupStopped(boolean).
		backupStopped(false);
	}

	public void backupCompleted() {
		if (finer())
			logEnter("backupCompleted", "backingUp=" + backingUp);
		backupStopped(true);
	}

	private void backupStopped(boolean completed) {
		setBackingUp(false);
		// The same timestamp is written to the stats and, when present, to the stored archive
		// properties.
		BackupStats stats = getManifestMgr().initStats();
		long now = System.currentTimeMillis();
		stats.setLastBackupTimestamp(now);
		// Null properties mean the manifest has not been initialized, and persisting the
		// timestamps is then skipped.
		BackupArchiveProperties props = getManifestMgr().getPropertiesWithoutInitializing();
		if (props != null) {
			props.setLastBackupTimestamp(now);
			// Only a completed backup advances the last-completed timestamp; a stopped one updates
			// just the last-backup time.
			if (completed)
				props.setLastCompletedBackupTimestamp(now);
			props.store();
		}
		gatherRate();
		log.info(msg("== Backup " + (completed ? "COMPLETED" : "STOPPED") + "! " + stats.toProgressString()));

		// clear the estimated free space
		stats.setEstimatedFreeSpace(-1);

		// if nothing is using the files, close them
		manifestMgr.closeFilesIfUnused();
	}

	public boolean isArchiveBeingMaintained() {
		return archiveMaintenanceStats != null && archiveMaintenanceStats.isRunning();
	}

	/**
	 * The stats are stored here and in BackupStats; any compact stats are also written to the
	 * archive properties, where an IOException is logged rather than thrown.
	 */
	public void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats) {
		if (finer())
			log.finer(msg("setArchiveMaintenanceStats(): stats=" + stats));
		archiveMaintenanceStats = stats;
		getStats().setArchiveMaintenanceStats(stats);
		if (stats != null) {
			CompactStats compactStats = stats.getCompactStats();
			if (compactStats != null) {
				getStats().setCompactStats(compactStats);
				try {
					BackupArchiveProperties props = getManifestMgr().getProperties();
					props.setReportCompactStats(compactStats).store();
				} catch (IOException e) {
					DebugException d = new DebugException(msg("Exception setting compact stats! " + e), e);
					log.log(Level.WARNING, d.getMessage(), d);
				}
			}
		}
		// send an event
		try {
			// The event carries the result of Serializer.copy rather than the live object;
			// failures while copying or sending are only logged.
			ArchiveMaintenanceStats copy = (stats != null) ? (ArchiveMaintenanceStats) Serializer.copy(stats) : null;
			sendEvent(new ArchiveMaintenanceEvent(this, copy));
		} catch (Exception e) {
			DebugException d = new DebugException(msg("Exception sending maint stats event! " + e), e);
			log.log(Level.WARNING, d.getMessage(), d);
		}
	}

	public ArchiveMaintenanceStats getArchiveMaintenanceStats() {
		return archiveMaintenanceStats;
	}

	public final byte getKeepBlockState() {
		return keepBlockState;
	}

	/**
	 * The caller passes a context string so that each change is logged with where it happened.
	 */
	public final void setKeepBlockState(byte keepBlockState, String msg) {
		log.info(msg("Setting keepBlockState=" + keepBlockState + " during " + msg));
		this.keepBlockState = keepBlockState;
	}

	/**
	 * Synchronized. Only a flip counts as a change: current null and new stats returns true, while
	 * current stats and different new stats returns false and leaves the stored value as it was.
	 */
	public synchronized boolean setOutOfSpace(OutOfSpaceStats outOfSpaceStats) {
		BackupStats stats = getStats();
		OutOfSpaceStats current = stats.getOutOfSpace();
		// changed only when switching between out of space and not out of space
		boolean changed = (current != null && outOfSpaceStats == null)
				|| (current == null && outOfSpaceStats != null);
		if (changed) {
			log.info(msg(outOfSpaceStats != null ? ("Out of space - " + outOfSpaceStats) : "Not out of space"));
			// Any flip stops validation and zeroes the maintenance timestamp, so the next
			// maintenance check is not held back by an earlier one.
			setValidating(false);
			stats.setOutOfSpace(outOfSpaceStats);
			sendEvent(new OutOfSpaceEvent(this, outOfSpaceStats));
			// reset the last maintenance check time
			setLastShouldRunMaintenanceTimestamp(0);
		}
		return changed;
	}

	/**
	 * False when there are no restore stats.
	 */
	public boolean isRemoteRestoring() {
		RestoreStats remoteRestoreStats = getRemoteRestoreStats();
		return remoteRestoreStats != null ? remoteRestoreStats.isRestoring() : false;
	}

	public void restoreStarted(RestoreJob job) {
		// A null job means the restore was already cancelled; the stats are left untouched and no
		// event is sent.
		if (job != null) {
			resetRestoreStats();
			remoteRestoreStats.init(job);
			gatherRate();
			log.info(msg("-->> Remote Restore STARTED! " + remoteRestoreStats.toProgressString() + ", " + job
					+ ", throttler=" + backupManager.getThrottler().getInfo()));
			sendEvent(new RestoreStartedEvent(this, job));
		} else {
			log.info("Remote Restore started but already cancelled, instructions are null! " + this);
		}
	}

	public void restoreStopped(RestoreJob job) {
		remoteRestoreStats.stopped(job);
		log.info(msg("-->> Remote Restore " + (job.isCompleted() ? "COMPLETED" : "STOPPED") + "! "
				+ remoteRestoreStats.toProgressString() + ", " + job));
		gatherRate();
		// A direct child source sends no restore-stopped event; every other entity does.
		boolean directSource = !isBackupTarget && isDirect() && isChild();
		if (!directSource)
			sendEvent(new RestoreStoppedEvent(this, remoteRestoreStats, job));
		manifestMgr.closeFilesIfUnused();
		// The collection hint is skipped on hosted destinations.
		if (!backupManager.isHostedDestination())
			SystemProperties.gc("BE.restoreStopped");
	}

	/**
	 * Only refreshes rates; the file version is not used.
	 */
	public void fileRestoreStarted(SecureFileVersion fileVersion) {
		gatherRate();
	}

	public void restoreBackupData(BackupData backupData) {
		remoteRestoreStats.restoreBackupData(backupData);
		gatherRate();
	}

	public void fileRestoreDone(SecureFileVersion fileVersion) {
		remoteRestoreStats.fileRestoreDone(fileVersion);
		gatherRate();
	}

	/**
	 * Failures are logged and the rates refreshed, but they are not counted in the restore stats
	 * here.
	 */
	public void fileRestoreFailed(SecureFileVersion fileVersion, RestoreResult result) {
		log.warning("File restore failed! - " + "fileVersion=" + fileVersion + ", " + "result=" + result);
		gatherRate();
	}

	@Override
	public String toString() {
		// The prefix is BS for a source and BT otherwise; the boolean flags are rendered with
		// Bool.toChar.
		StringBuilder sb = new StringBuilder();
		sb.append(this instanceof BackupSource ? "BS[" : "BT[").append(getIdPair());
		if (sameIdentity || child) {
			sb.append(",");
			if (isDirect())
				sb.append(" DIRECT");
			if (sameIdentity)
				sb.append(" SAME");
			if (child)
				sb.append(" CHILD");
		}
		sb.append(", sameOwner=").append(Bool.toChar(sameOwner));
		sb.append(", backupConnected=").append(Bool.toChar(isConnected()));
		sb.append(", authorized=").append(Bool.toChar(authorized));
		sb.append(", usingForBackup=").append(Bool.toChar(usingForBackup));
		sb.append(", backupReady=").append(Bool.toChar(backupReady));
		sb.append(", backingUp=").append(Bool.toChar(backingUp));
		sb.append(", validating=").append(Bool.toChar(validating));
		sb.append(", closing=").append(Bool.toChar(closing));
		sb.append(", archiveMaintenanceStats=").append(archiveMaintenanceStats);
		sb.append(", keepBlockState=").append(keepBlockState);
		sb.append(", con=").append(Time.getTimeString(connectTime));
		sb.append(", val=").append(Time.getTimeString(validateTime));
		sb.append(", readyCheckTime=").append(Time.getTimeString(readyCheckTime));
		// Restore stats appear only while a remote restore is running.
		if (remoteRestoreStats != null && remoteRestoreStats.isRestoring())
			sb.append(", remoteRestoreStats=").append(remoteRestoreStats);
		sb.append(", ").append(manifestMgr);
		sb.append(", session=").append(session);
		sb.append(", syncHandler=").append(syncHandler);
		return sb.toString();
	}

	/************************
	 * Background threads *
	 ********************/

	public class DumpManifestWork extends ABackupWork {

		private final long dumpTimestamp;
		private boolean includeDetails;
		private boolean decryptFiles;

		public DumpManifestWork(BackupEntity backupEntity, long dumpTimestamp, boolean includeDetails,
				boolean decryptFiles) {
			super(backupEntity);
			this.dumpTimestamp = dumpTimestamp;
			this.includeDetails = includeDetails;
			this.decryptFiles = decryptFiles;
		}

		@Override
		public int getPriority() {
			// Each of the four maintenance works here returns Integer.MIN_VALUE as its priority.
			return Integer.MIN_VALUE;
		}

		@Override
		public void performWork() {
			// Every maintenance work follows the same pattern: open the manifest, act, and close
			// it in finally; a null manifest is logged and skipped.
			Manifest manifest = getManifestMgr().openManifest();
			if (manifest != null) {
				try {
					log.info(msg("Dumping manfest - dumpTimestamp=" + dumpTimestamp + ", includeDetails="
							+ includeDetails));
					Blowfish128 cipher128 = null;
					// A cipher is fetched only when decryption is asked for on a target, which
					// requires the backup manager to be a BackupManager; otherwise null goes to
					// dump.
					if (decryptFiles )
						if (isBackupTarget()) {
							BackupManager bm = (BackupManager) getBackupManager();
							cipher128 = bm.getCipher128();
						}
					manifest.dump(dumpTimestamp, includeDetails, cipher128);
				} catch (IOException e) {
					log.log(Level.WARNING, msg("Exception dumping manifest " + e), e);
				} finally {
					getManifestMgr().closeManifest(manifest);
				}
			} else {
				log.info("Failed to open Manifest during dump...skipping");
			}

		}
	}

	public class VerifyBlockManifestWork extends ABackupWork {

		private final boolean deep;

		public VerifyBlockManifestWork(BackupEntity backupEntity, boolean deep) {
			super(backupEntity);
			this.deep = deep;
		}

		@Override
		public int getPriority() {
			return Integer.MIN_VALUE;
		}

		@Override
		public void performWork() {
			Manifest manifest = getManifestMgr().openManifest();
			if (manifest != null) {
				try {
					final Throttler.ThrottlerInstance ti = getThrottlerInstance();
					// Adapts the throttler to ProgressControl: check() defers to the throttler
					// instance and increment() does nothing.
					ProgressControl c = new ProgressControl() {

						@Override
						public void check() throws ControlException {
							ti.check();
						}

						@Override
						public void increment() throws ControlException {
						}
					};
					long numBlocksRemoved = manifest.getBlockManifest().verify(deep, c);
					// Only a target with removed blocks clears the cached block manifest and
					// stores a record number of 0.
					if (numBlocksRemoved > 0 && isBackupTarget) {
						// blocks were removed, so clear the cached block manifest
						log.warning(
								msg("Clearing BMF cache becauses blocks were removed during repair! numBlocksRemoved="
										+ numBlocksRemoved));
						manifest.getBlockManifest().clear();
						// reset the BMF record number
						((BackupClientProperties) getManifestMgr().getProperties()).setBmfRecordNumber(0L)
								.store();
					}
				} catch (IOException e) {
					log.log(Level.WARNING, msg("Exception repairing block manifest " + e), e);
				} finally {
					getManifestMgr().closeManifest(manifest);
					// After closing the manifest, files are also closed if nothing else is using
					// them.
					getManifestMgr().closeFilesIfUnused();
				}
			} else {
				log.info("Failed to open Manifest during BMF repair...skipping");
			}
		}
	}

	public class DiagnoseBlockManifestWork extends ABackupWork {

		private final boolean verifyChecksums;

		private final boolean dumpToCSV;

		/**
		 * @param verifyChecksums if true verify checksums
		 * @param dumpToCSV write to CSV file
		 */
		public DiagnoseBlockManifestWork(BackupEntity backupEntity, boolean verifyChecksums, boolean dumpToCSV) {
			super(backupEntity);
			this.verifyChecksums = verifyChecksums;
			this.dumpToCSV = dumpToCSV;
		}

		@Override
		public int getPriority() {
			return Integer.MIN_VALUE;
		}

		@Override
		public void performWork() {
			Manifest manifest = getManifestMgr().openManifest();
			if (manifest != null) {
				try {
					manifest.diagnoseBlockManifest(verifyChecksums, dumpToCSV, getThrottlerInstance());
				} catch (IOException e) {
					log.log(Level.WARNING, msg("Exception diagnosing block manifest " + e), e);
				} finally {
					getManifestMgr().closeManifest(manifest);
				}
			} else {
				log.info("Failed to open Manifest during BMF diagnose...skipping");
			}
		}
	}

	public class RepairFileManifestWork extends ABackupWork {

		public RepairFileManifestWork(BackupEntity backupEntity) {
			super(backupEntity);
		}

		@Override
		public int getPriority() {
			return Integer.MIN_VALUE;
		}

		@Override
		public void performWork() {
			Manifest manifest = getManifestMgr().openManifest();
			if (manifest != null) {
				try {
					manifest.getFileManifest().repair(getThrottlerInstance());
					// The repair-needed flag is cleared only after repair returns; an IOException
					// skips the store, so the flag stays set.
					getManifestMgr().getProperties().setFmfRepairNeeded(false).store();
				} catch (IOException e) {
					log.log(Level.WARNING, msg("Exception repairing file manifest " + e), e);
				} finally {
					getManifestMgr().closeManifest(manifest);
				}
			} else {
				log.info("Failed to open Manifest during FMF repair...skipping");
			}
		}
	}

	@Override
	public void manifestDirCreated(ManifestManager mgr) {
		sendEvent(new ManifestCreatedEvent(this, mgr.getManifestPath()));
	}

	/**********/
	/* Utils */
	/********/
	private class RateChecker {

		/**
		 * 10,000 ms, so at most one sample every 10 seconds.
		 */
		private static final long RATE_INTERVAL = 10000;

		private final BackupEntity b;
		private long nextCheck;
		private int checkCount;

		public RateChecker() {
			this.b = BackupEntity.this;
			nextCheck = System.currentTimeMillis();
		}

		/**
		 * Does nothing without a session. Only the average rates are written to the backup and
		 * restore stats; current rates appear only in the log.
		 */
		public final void gatherRate() {
			if (b.session != null) {
				long now = System.currentTimeMillis();
				if (now >= nextCheck) {
					nextCheck = now + RATE_INTERVAL;
					double send = 0.0;
					double rcv = 0.0;
					double avgSend = 0.0;
					double avgRcv = 0.0;
					IMessageSender sender = b.session.getMessageSender();
					// With no sender, zeros are written to both stats objects.
					if (sender != null) {
						send = sender.getWriteRateInBytesPerSec();
						rcv = sender.getReadRateInBytesPerSec();
						avgSend = sender.getAverageWriteRateInBytesPerSec();
						avgRcv = sender.getAverageReadRateInBytesPerSec();
					}
					BackupStats stats = b.getStats();
					stats.setSendRateInBytesPerSec(avgSend);
					stats.setReceiveRateInBytesPerSec(avgRcv);
					b.remoteRestoreStats.setSendRateInBytesPerSec(avgSend);
					b.remoteRestoreStats.setReceiveRateInBytesPerSec(avgRcv);
					checkCount++;
					// Every sixth sample logs at FINER, so at most once per 6 × 10 s = 60 s.
					if (checkCount >= 6) {
						if (log.isLoggable(Level.FINER))
							log.finer("RATE:: " + b.getIdPair() + " send(cur:avg)=" + send + ":" + avgSend
									+ ", rcv(c:a)=" + rcv + ":" + avgRcv);
						checkCount = 0;
					}
				}
			}
		}
	}

	public boolean shouldHidePrivateInfo() {
		// True only for a source entity on a manager that is not a hosted destination.
		return (this instanceof BackupSource) && !backupManager.isHostedDestination();
	}

	protected final boolean fine() {
		return log.isLoggable(Level.FINE);
	}

	protected final boolean finer() {
		return log.isLoggable(Level.FINER);
	}

	/**
	 * Appends the whole toString() state, which is costly; hot paths guard their calls with
	 * finer() or fine().
	 */
	protected final String msg(String msg) {
		return msgShort(msg + "; " + this);
	}

	/**
	 * For example, msgShort("x") on a source gives "BS:: x; ".
	 */
	protected final String msgShort(String msg) {
		return (this instanceof BackupSource ? "BS:: " : "BT:: ") + msg + "; ";
	}

	private void logEnter(String method) {
		if (finer())
			log.entering(getLogName(), method, getIdPair());
	}

	private void logEnter(String method, Object obj) {
		if (finer())
			log.entering(getLogName(), method, getIdPair() + ": " + obj);
	}

	private String getLogName() {
		// The short class name with "->BE" appended, used as the source class in entering() log
		// records.
		return LangUtils.getClassShortName(getClass()) + "->BE";
	}

	public Throttler.ThrottlerInstance getThrottlerInstance() {
		// A new throttler instance is taken from the backup manager's throttler on each call.
		return backupManager.getThrottler().getInstance();
	}

}
