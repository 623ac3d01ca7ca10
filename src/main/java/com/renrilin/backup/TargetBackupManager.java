package com.renrilin.backup;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.exception.BackupException;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceManager;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.event.Listener;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.Session;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.Throttler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the backup managers: holds the backup entities of this computer, the targets it backs up
 * to and the sources that back up into it, connects and authorizes them on their sessions, runs
 * their background work (one work queue per entity) and hands the engine's events to the
 * listener. It also holds the license, the send-rate limit and whether the user is active or idle.
 */
public abstract class TargetBackupManager {

	private static final Logger log = Logger.getLogger(TargetBackupManager.class.getName());

	private final BackupManagerContext context;

	/** Guards the entity list; held while looking an entity up and adding it, so none is created twice. */
	protected final Object entitiesMonitor = new Object();

	private final List<BackupEntity> entities = new ArrayList<BackupEntity>();

	/** Period of the throttler; the throttle rates are the percent of it that work may run. */
	private static final int THROTTLE_PERIOD_MS = 1000;

	private final Throttler throttler = new Throttler(THROTTLE_PERIOD_MS);

	private final Map<BackupId, WorkQueue> workQueues = new HashMap<BackupId, WorkQueue>();

	private ExecutorService eventExecutor;

	private ILicense license;

	private IBackupListener listener;

	private boolean setUp;

	private boolean started;

	private boolean backupEnabled;

	private BackupNotReadyCode backupDisabledCode = BackupNotReadyCode.DISABLED;

	/** Bytes per second the targets may send; 0 is no limit. */
	private int sendRateLimit;

	private boolean active;

	protected TargetBackupManager(BackupManagerContext context) {
		this.context = context;
	}

	/**
	 * Loads the given sources (a source that fails to load is logged and skipped) and sets up the
	 * archive maintenance.
	 */
	public void setUp(ILicense license, Collection<IBackupIdentity> sourceIdentities, IBackupListener listener) {
		this.license = license;
		this.listener = listener;
		synchronized (this) {
			eventExecutor = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "BackupEvents");
				t.setDaemon(true);
				return t;
			});
			setUp = true;
		}
		if (sourceIdentities != null) {
			for (IBackupIdentity source : sourceIdentities) {
				try {
					createBackupSource(source);
				} catch (BackupException e) {
					log.log(Level.WARNING, "Exception creating backup source! source=" + source + ", - e=" + e, e);
				}
			}
		}
		getMaintenanceManager().setUp(this);
	}

	/**
	 * Stops, closes every entity and its work queue, and ends the event thread after the events
	 * already sent.
	 */
	public void tearDown() {
		stop();
		getMaintenanceManager().tearDown();
		for (BackupEntity entity : getEntities()) {
			entity.closeEntity();
		}
		synchronized (entitiesMonitor) {
			entities.clear();
		}
		stopWorkQueues();
		ExecutorService executor;
		synchronized (this) {
			setUp = false;
			executor = eventExecutor;
			eventExecutor = null;
		}
		if (executor != null) {
			executor.shutdown();
		}
	}

	public synchronized boolean isSetUp() {
		return setUp;
	}

	public synchronized void start() {
		started = true;
	}

	/** Stops the backups of every target; the manager then starts none until started again. */
	public void stop() {
		synchronized (this) {
			started = false;
		}
		for (BackupEntity entity : getEntities()) {
			if (entity instanceof BackupTarget) {
				((BackupTarget) entity).stopBackup(BackupStopCode.NORMAL);
			}
		}
	}

	public synchronized boolean isStarted() {
		return started;
	}

	/**
	 * @param notReadyCode why backup is disabled, kept for getBackupDisabledCode
	 */
	public synchronized void enableBackup(boolean enabled, BackupNotReadyCode notReadyCode) {
		backupEnabled = enabled;
		backupDisabledCode = enabled ? null : notReadyCode;
		log.info("Backup " + (enabled ? "ENABLED" : "DISABLED, notReadyCode=" + notReadyCode));
	}

	public synchronized boolean isBackupEnabled() {
		return backupEnabled;
	}

	/** @return why backup is disabled; null while enabled */
	public synchronized BackupNotReadyCode getBackupDisabledCode() {
		return backupDisabledCode;
	}

	public BackupConfig getConfig() {
		return context.getConfig();
	}

	public synchronized ILicense getLicense() {
		return license;
	}

	public synchronized void setLicense(ILicense license) {
		this.license = license;
	}

	/** @return this computer */
	public IBackupIdentity getSelf() {
		return context.getSelf();
	}

	public VolumeWatcher getVolumeWatcher() {
		return context.getVolumeWatcher();
	}

	public ArchiveMaintenanceManager getMaintenanceManager() {
		return context.getMaintenanceManager();
	}

	public Throttler getThrottler() {
		return throttler;
	}

	public Class<? extends ManifestManager> getManifestManagerClass() {
		return ManifestManager.class;
	}

	// --------------------------------------------------------------------------
	// Events
	// --------------------------------------------------------------------------

	/** Hands the event to the listener on the event thread, in the order sent. */
	public void sendEvent(final IBackupEvent event) {
		ExecutorService executor;
		synchronized (this) {
			executor = eventExecutor;
		}
		if (executor != null) {
			try {
				executor.execute(() -> handleEvent(event));
				return;
			} catch (java.util.concurrent.RejectedExecutionException e) {
				// torn down meanwhile: handled below on this thread
			}
		}
		handleEvent(event);
	}

	/** Hands the event to the listener on this thread before returning. */
	public void sendEventSynchronously(IBackupEvent event) {
		handleEvent(event);
	}

	private void handleEvent(IBackupEvent event) {
		IBackupListener l = listener;
		if (l == null) {
			if (finer())
				log.finer("No listener for " + event);
			return;
		}
		try {
			new Listener(l).handleEvent(event);
		} catch (Throwable e) {
			log.log(Level.WARNING, "Exception handling backup event " + event + ", " + e, e);
		}
	}

	// --------------------------------------------------------------------------
	// Entities
	// --------------------------------------------------------------------------

	/** @return the live entity list; read it under entitiesMonitor, or use getBackupEntities for a copy */
	protected final List<BackupEntity> getEntities() {
		synchronized (entitiesMonitor) {
			return new ArrayList<BackupEntity>(entities);
		}
	}

	/** @return a snapshot copy of every entity, targets and sources */
	public List<BackupEntity> getBackupEntities() {
		return getEntities();
	}

	/**
	 * @param target true for the BackupTarget of the pair, false for the BackupSource
	 * @return the entity, or null
	 */
	public BackupEntity getBackupEntity(boolean target, long sourceGuid, long targetGuid) {
		synchronized (entitiesMonitor) {
			for (BackupEntity entity : entities) {
				if (entity.isBackupTarget() == target && entity.getSourceId() == sourceGuid
						&& entity.getTargetId() == targetGuid)
					return entity;
			}
		}
		return null;
	}

	protected void addBackupEntity(BackupEntity entity) {
		synchronized (entitiesMonitor) {
			entities.add(entity);
		}
	}

	/**
	 * Closes the entity and drops it from the list; its manifest stays.
	 *
	 * @return true if there was such an entity
	 */
	public boolean removeBackupEntity(boolean target, long sourceGuid, long targetGuid) {
		BackupEntity entity;
		synchronized (entitiesMonitor) {
			entity = getBackupEntity(target, sourceGuid, targetGuid);
			if (entity == null)
				return false;
			entities.remove(entity);
		}
		entity.closeEntity();
		removeWorkQueue(entity);
		return true;
	}

	/**
	 * Closes the entity, drops it from the list and deletes its manifest.
	 *
	 * @return true if it was in the list
	 */
	public boolean deleteBackupEntity(BackupEntity entity) {
		boolean removed;
		synchronized (entitiesMonitor) {
			removed = entities.remove(entity);
		}
		entity.closeEntity();
		removeWorkQueue(entity);
		entity.getManifestMgr().delete();
		return removed;
	}

	/** @return a snapshot copy of every backup source */
	public List<BackupSource> getBackupSources() {
		List<BackupSource> sources = new ArrayList<BackupSource>();
		for (BackupEntity entity : getEntities()) {
			if (entity instanceof BackupSource)
				sources.add((BackupSource) entity);
		}
		return sources;
	}

	/** @return the source backing up into this computer, or null */
	public BackupSource getBackupSource(long sourceGuid) {
		return getBackupSource(sourceGuid, getSelf().getGuid());
	}

	public BackupSource getBackupSource(BackupId backupId) {
		return getBackupSource(backupId.getSourceGuid(), backupId.getTargetGuid());
	}

	public BackupSource getBackupSource(long sourceGuid, long targetGuid) {
		BackupEntity entity = getBackupEntity(false, sourceGuid, targetGuid);
		return (entity instanceof BackupSource) ? (BackupSource) entity : null;
	}

	/**
	 * @param source the computer backing up into this one; a child backs up into its own folder
	 *            and is then the pair's target
	 * @return the source; an existing one is returned unchanged
	 * @throws BackupException if it could not be created
	 */
	public BackupSource createBackupSource(IBackupIdentity source) throws BackupException {
		if (finer())
			log.finer("createBackupSource: source=" + source);
		try {
			IBackupIdentity self = getSelf();
			IBackupIdentity src = source;
			IBackupIdentity tgt = self;
			// A child is where this computer's files go, so the child is the target and this
			// computer the source (see BackupController.getBackupIdForSourceComputer).
			if (source.isChild() && source.isTarget()) {
				src = self;
				tgt = source;
			}
			boolean created = false;
			BackupSource backupSource;
			synchronized (entitiesMonitor) {
				backupSource = getBackupSource(src.getGuid(), tgt.getGuid());
				if (backupSource == null) {
					String manifestPath = buildManifestPath(source);
					BackupEntityContext ctx = new BackupEntityContext(this, manifestPath, src, tgt);
					backupSource = new BackupSource(ctx, true);
					addBackupEntity(backupSource);
					created = true;
					log.fine("Backup source created - " + backupSource);
				}
			}
			if (created)
				backupSource.getManifestMgr().initialize();
			return backupSource;
		} catch (Exception e) {
			throw new BackupException("Exception creating backup source! source=" + source + ", - e=" + e, e);
		}
	}

	public void deleteBackupSource(BackupSource source) {
		long sourceId = source.getRemoteId();
		if (deleteBackupEntity(source))
			log.fine("BackupSource deleted! - sourceId=" + sourceId);
	}

	/**
	 * @return true if the source was found and connected to the session
	 */
	public boolean connectSource(long sourceGuid, long targetGuid, Session session) {
		if (finer())
			log.finer("connectSource: sourceGuid=" + sourceGuid + ", session=" + session);
		BackupSource backupSource = getBackupSource(sourceGuid, targetGuid);
		if (backupSource != null) {
			backupSource.connect(session);
			return true;
		}
		log.warning("No backup source for sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
		return false;
	}

	/** @return the source authorized, or null when none matches */
	public BackupSource authorizeSource(long sourceGuid, long targetGuid) {
		BackupSource backupSource = getBackupSource(sourceGuid, targetGuid);
		if (backupSource != null) {
			backupSource.authorize();
		} else {
			log.warning("No backup source for sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
		}
		return backupSource;
	}

	/**
	 * Disconnects every entity of that remote computer that is on the session.
	 *
	 * @return true if one was disconnected
	 */
	public boolean disconnect(long remoteGuid, Session session) {
		boolean disconnected = false;
		for (BackupEntity entity : getEntities()) {
			if (entity.getRemoteId() == remoteGuid && session != null
					&& entity.getSessionId() == session.getSessionId()) {
				disconnected |= entity.disconnect(session);
			}
		}
		return disconnected;
	}

	/**
	 * Disconnects the entity from whatever session it is on.
	 *
	 * @return false if there is no such entity
	 */
	public boolean disconnect(boolean target, long sourceGuid, long targetGuid) {
		BackupEntity entity = getBackupEntity(target, sourceGuid, targetGuid);
		if (entity == null)
			return false;
		entity.closeSession();
		return entity.disconnect(null);
	}

	/** @return the directory of the source's archive */
	protected abstract String buildManifestPath(IBackupIdentity source);

	/** @return the other computers of the source's user, null if none are known */
	protected abstract Collection<IBackupIdentity> getRelatedSourceIdentities(long sourceGuid);

	/** @return true if this computer keeps backups for others as a hosted destination */
	public abstract boolean isHostedDestination();

	/** A hosted destination only keeps the backups of others; any other computer backs up its own files. */
	public boolean isSourceBackupAllowed() {
		return !isHostedDestination();
	}

	/** @return true while the source's archive is being moved to another folder */
	public abstract boolean isBeingMoved(BackupSource backupSource);

	/** @return the key the entity's files are encrypted with, null if this computer may not hand it out */
	public abstract ByteArray getPrivateKey(BackupEntity backupEntity);

	/** @return who this computer is, as its archive at that target records it */
	public abstract BackupSourceIdentityProperties getBackupSourceIdentityProperties(long targetGuid);

	/** Looks over every entity (connections, readiness); run periodically. */
	public abstract void performBackupEntityCheck();

	// --------------------------------------------------------------------------
	// Work queues
	// --------------------------------------------------------------------------

	/**
	 * Queues the work on its entity's queue (work without an entity shares one queue); each queue
	 * runs its works one at a time, highest priority first, in the order queued within a priority.
	 */
	public void enqueueBackupWork(ABackupWork work) {
		BackupEntity entity = work.getBackupEntity();
		BackupId key = entity != null ? new BackupId(entity.getSourceId(), entity.getTargetId()) : null;
		WorkQueue queue;
		synchronized (workQueues) {
			queue = workQueues.get(key);
			if (queue == null) {
				queue = new WorkQueue(entity != null ? "BackupWork-" + (entity.isBackupTarget() ? "BT-" : "BS-") + key
						: "BackupWork");
				workQueues.put(key, queue);
			}
		}
		queue.add(work);
	}

	/** Drops every queued work and ends the queues; a work running now finishes first. */
	public void resetWorkQueues() {
		log.info("Resetting backup work queues.");
		stopWorkQueues();
	}

	private void stopWorkQueues() {
		List<WorkQueue> queues;
		synchronized (workQueues) {
			queues = new ArrayList<WorkQueue>(workQueues.values());
			workQueues.clear();
		}
		for (WorkQueue queue : queues) {
			queue.shutdown();
		}
	}

	private void removeWorkQueue(BackupEntity entity) {
		WorkQueue queue;
		synchronized (workQueues) {
			queue = workQueues.remove(new BackupId(entity.getSourceId(), entity.getTargetId()));
		}
		if (queue != null)
			queue.shutdown();
	}

	private static final AtomicLong workSequence = new AtomicLong();

	private static class QueuedWork implements Comparable<QueuedWork> {

		private final ABackupWork work;

		private final int priority;

		private final long sequence = workSequence.incrementAndGet();

		QueuedWork(ABackupWork work) {
			this.work = work;
			this.priority = work.getPriority();
		}

		public int compareTo(QueuedWork o) {
			if (priority != o.priority)
				return priority > o.priority ? -1 : 1;
			return Long.compare(sequence, o.sequence);
		}
	}

	private static class WorkQueue {

		private final PriorityBlockingQueue<QueuedWork> queue = new PriorityBlockingQueue<QueuedWork>();

		private final Thread thread;

		private volatile boolean running = true;

		WorkQueue(String name) {
			thread = new Thread(this::run, name);
			thread.setDaemon(true);
			thread.start();
		}

		void add(ABackupWork work) {
			queue.add(new QueuedWork(work));
		}

		void shutdown() {
			running = false;
			queue.clear();
			thread.interrupt();
		}

		private void run() {
			while (running) {
				QueuedWork next;
				try {
					next = queue.take();
				} catch (InterruptedException e) {
					break;
				}
				try {
					next.work.performWork();
				} catch (Throwable e) {
					log.log(Level.WARNING, "Exception performing backup work " + next.work + ", " + e, e);
				}
			}
		}
	}

	// --------------------------------------------------------------------------
	// Bandwidth and activity
	// --------------------------------------------------------------------------

	/**
	 * @param bytesPerSecond what the targets may send per second together; 0 or less is no limit
	 */
	public synchronized void setSendRateLimit(int bytesPerSecond) {
		sendRateLimit = bytesPerSecond > 0 ? bytesPerSecond : 0;
		log.fine("Send rate limit=" + sendRateLimit + " B/s");
	}

	/** @return bytes per second the targets may send; 0 is no limit */
	public synchronized int getSendRateLimit() {
		return sendRateLimit;
	}

	/** @return the average send rate (bytes per second) of the connected targets' sessions together */
	public double getAverageSendRate() {
		double total = 0;
		for (BackupEntity entity : getEntities()) {
			Session session = entity.getSession();
			if (entity.isBackupTarget() && session != null) {
				IMessageSender sender = session.getMessageSender();
				if (sender != null)
					total += sender.getAverageWriteRateInBytesPerSec();
			}
		}
		return total;
	}

	/** The user is active: background work runs at the active throttle rate. */
	public void setActive() {
		synchronized (this) {
			active = true;
		}
		setThrottleRate(getConfig().activeThrottleRate.getValue().intValue());
		log.fine("Active, throttler=" + throttler.getInfo());
	}

	/**
	 * The user is idle (or forced idle): background work runs at the idle throttle rate.
	 */
	public void setIdle(boolean force) {
		synchronized (this) {
			active = false;
		}
		setThrottleRate(getConfig().idleThrottleRate.getValue().intValue());
		log.fine("Idle" + (force ? " (forced)" : "") + ", throttler=" + throttler.getInfo());
	}

	/**
	 * @param percent of each period that work may run, 1 to 100 (0, the busy setting, still lets
	 *            work creep on at 1%)
	 */
	private void setThrottleRate(int percent) {
		int p = Math.max(1, Math.min(100, percent));
		throttler.setRunDuration(THROTTLE_PERIOD_MS * p / 100);
	}

	public synchronized boolean isActive() {
		return active;
	}

	/** Applies the current state again, e.g. after its settings changed. */
	public void idleCheck() {
		if (isActive()) {
			setActive();
		} else {
			setIdle(false);
		}
	}

	/** @return true if the target backing up or restoring now is on this site's network (or this computer) */
	public boolean isCurrentBackupEntitySiteLocal() {
		for (BackupEntity entity : getEntities()) {
			if (entity instanceof BackupTarget) {
				BackupTarget target = (BackupTarget) entity;
				if (target.isSelected() && target.isNear())
					return true;
			}
		}
		return false;
	}

	// --------------------------------------------------------------------------
	// Logging
	// --------------------------------------------------------------------------

	public void log() {
		log.config("TargetBackupManager=" + this);
		for (BackupEntity entity : getEntities()) {
			log.config("  " + entity);
		}
	}

	protected final boolean fine() {
		return log.isLoggable(Level.FINE);
	}

	protected final boolean finer() {
		return log.isLoggable(Level.FINER);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("self=").append(getSelf() != null ? getSelf().getGuid() : null);
		sb.append(", setUp=").append(setUp);
		sb.append(", started=").append(started);
		sb.append(", backupEnabled=").append(backupEnabled);
		if (!backupEnabled)
			sb.append(", backupDisabledCode=").append(backupDisabledCode);
		sb.append(", active=").append(active);
		sb.append(", sendRateLimit=").append(sendRateLimit);
		sb.append(", numEntities=").append(getEntities().size());
		sb.append(", license=").append(license);
		return sb.toString();
	}
}
