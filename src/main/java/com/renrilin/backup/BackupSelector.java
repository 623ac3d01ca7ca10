package com.renrilin.backup;

import com.renrilin.backup.save.BackupStats;
import com.renrilin.utils.AWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Picks what the backup manager does next, on its own thread, whenever something relevant changed
 * (wakeup) and at least once a minute: the targets' periodic checks, the validations they need,
 * the restores queued for them, and the one target to back up to now. A target is backed up to
 * while the manager is started and backup enabled, when it is used for backup, not paused,
 * available, has files to do and its next backup time has come (or it was requested); nearer
 * targets go first.
 */
public class BackupSelector extends AWorker {

	private static final Logger log = Logger.getLogger(BackupSelector.class.getName());

	/** The longest wait between two looks without a wakeup. */
	private static final long MAX_DELAY = 60 * 1000L;

	/** Periodic checks of the targets run at most this often. */
	private static final long PERIODIC_CHECK_INTERVAL = 60 * 1000L;

	private final BackupManager backupManager;

	private Long requestedTarget;

	private boolean woken;

	private WakeupCode lastWakeupCode;

	private long lastPeriodicCheck;

	public BackupSelector(BackupManager backupManager) {
		super("BackupSelector");
		this.backupManager = backupManager;
	}

	/**
	 * @param wakeup true to look at once
	 */
	public void start(boolean wakeup) {
		start();
		if (wakeup)
			wakeup(WakeupCode.SetUp);
	}

	public void wakeup(WakeupCode wakeupCode) {
		synchronized (this) {
			woken = true;
			lastWakeupCode = wakeupCode;
		}
		if (log.isLoggable(Level.FINER))
			log.finer("Selector woken: " + wakeupCode);
		wakeup();
	}

	/**
	 * @param targetGuid the target to back up to next, whatever its next backup time; null clears it
	 */
	public synchronized void setRequestedTarget(Long targetGuid) {
		requestedTarget = targetGuid;
		woken = true;
		notifyAll();
	}

	private synchronized void clearRequestedTarget(long targetGuid) {
		if (requestedTarget != null && requestedTarget.longValue() == targetGuid)
			requestedTarget = null;
	}

	@Override
	protected void delay() throws InterruptedException {
		synchronized (this) {
			if (!woken && isRunning())
				wait(MAX_DELAY);
			woken = false;
		}
	}

	@Override
	protected boolean handleException(Throwable e) {
		log.log(Level.WARNING, "Exception selecting backup! " + e, e);
		return true;
	}

	@Override
	protected void doWork() {
		if (!backupManager.isSetUp())
			return;
		List<BackupTarget> targets = backupManager.getBackupTargets();
		long now = System.currentTimeMillis();
		if (now - lastPeriodicCheck >= PERIODIC_CHECK_INTERVAL) {
			lastPeriodicCheck = now;
			for (BackupTarget target : targets) {
				target.performPeriodicCheck();
			}
		}
		if (!backupManager.isStarted()) {
			for (BackupTarget target : targets) {
				target.stopBackup(BackupStopCode.NORMAL);
			}
			return;
		}
		StringBuilder b = log.isLoggable(Level.FINER) ? new StringBuilder() : null;
		selectRestores(targets, b);
		selectBackup(targets, now, b);
		if (b != null && b.length() > 0)
			log.finer("Selector (" + lastWakeupCode + "):\n" + b);
	}

	private void selectRestores(List<BackupTarget> targets, StringBuilder b) {
		for (BackupTarget target : targets) {
			if (target.isRestoreJob() && !target.isSelectedForRestore() && target.isAvailable(b, true)) {
				target.startRestore();
			}
		}
	}

	private void selectBackup(List<BackupTarget> targets, long now, StringBuilder b) {
		boolean enabled = backupManager.isBackupEnabled();
		// A backup finished, or one no longer allowed, gives way; the target stays selected only
		// while its queue runs or it validates. A requested backup stands until its run completes
		// (a stop, a failed send or a disconnect does not end the request).
		BackupTarget current = null;
		for (BackupTarget target : targets) {
			if (target.isSelectedForBackup()) {
				boolean working = target.isValidating() || target.getBackupQueue().isRunning();
				if (!enabled || target.isSelectedForRestore() || !working) {
					target.stopBackup(BackupStopCode.NORMAL);
					if (!working && target.getBackupQueue().isCompletedRun())
						clearRequestedTarget(target.getTargetId());
				} else {
					current = target;
				}
			}
		}
		Long requested;
		synchronized (this) {
			requested = requestedTarget;
		}
		// Validations needed run even while backup is disabled (a restore needs a valid cache).
		for (BackupTarget target : targets) {
			if (target != current && target.isValidationNeeded() && !target.isValidating()
					&& !target.isSelected() && target.isAvailable(b, false) && target.isBackupReady()) {
				target.validateManifest();
			}
		}
		if (!enabled || current != null)
			return;

		List<BackupTarget> candidates = new ArrayList<BackupTarget>();
		for (BackupTarget target : targets) {
			if (!target.isUsingForBackup() || target.isSelected() || target.getStats().isPaused() || !target.isAvailable(b, false))
				continue;
			boolean isRequested = requested != null && requested.longValue() == target.getTargetId();
			BackupStats stats = target.getStats();
			boolean hasTodos = stats.getNumRemainingFilesToBackup() > 0;
			boolean due = stats.getNextBackupTimestamp() <= now;
			if (isRequested || (hasTodos && due)) {
				candidates.add(target);
			} else if (b != null) {
				b.append("    SKIP (nothing due, todos=").append(stats.getNumRemainingFilesToBackup()).append(") - target=")
						.append(target.getTargetId()).append('\n');
			}
		}
		Collections.sort(candidates, (t1, t2) -> {
			boolean r1 = requested != null && requested.longValue() == t1.getTargetId();
			boolean r2 = requested != null && requested.longValue() == t2.getTargetId();
			if (r1 != r2)
				return r1 ? -1 : 1;
			return t1.compareDistance(t2);
		});
		if (!candidates.isEmpty()) {
			BackupTarget target = candidates.get(0);
			log.fine("Selected for backup: " + target);
			target.startBackup();
		}
	}

	@Override
	public String toString() {
		return "BackupSelector[running=" + isRunning() + ", requestedTarget=" + requestedTarget + ", lastWakeupCode="
				+ lastWakeupCode + "]";
	}
}
