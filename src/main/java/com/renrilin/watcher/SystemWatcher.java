/*
 * Schedules each added check once on a single daemon thread, created by the first addSystemCheck.
 * After each run the check is scheduled again, with a fresh delay, only while it returns true and
 * is still in the map, so removing it or stopping the watcher ends the cycle. The map and the
 * executor are static state shared by all callers and changed under the class lock.
 */
package com.renrilin.watcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the system checks on one background thread, each after its own delay, until the check
 * asks to stop, it is removed, or the watcher is stopped.
 */
public class SystemWatcher {

	private static final Logger log = Logger.getLogger(SystemWatcher.class.getName());

	/**
	 * Holds each live check with its pending future; run uses membership here, not the future, to
	 * decide whether to schedule again.
	 */
	private static final Map<ISystemCheck, ScheduledFuture<?>> checks = new ConcurrentHashMap<ISystemCheck, ScheduledFuture<?>>();

	private static ScheduledExecutorService executor;

	public static synchronized void addSystemCheck(ISystemCheck check) {
		if (executor == null) {
			executor = Executors.newSingleThreadScheduledExecutor(r -> {
				final Thread t = new Thread(r, "SystemWatcher");
				t.setDaemon(true);
				return t;
			});
		}
		schedule(check);
	}

	private static synchronized void schedule(ISystemCheck check) {
		if (executor != null) {
			// getDelay is asked on every scheduling, so a check can change its interval between
			// runs; after stop the executor is null and nothing is scheduled.
			checks.put(check, executor.schedule(() -> run(check), check.getDelay(), TimeUnit.MILLISECONDS));
		}
	}

	private static void run(ISystemCheck check) {
		boolean again;
		try {
			again = check.performCheck();
		} catch (RuntimeException e) {
			log.log(Level.WARNING, "System check failed: " + check + ", " + e, e);
			// A check that throws is kept, so one failed run does not drop it for good.
			again = true;
		}
		synchronized (SystemWatcher.class) {
			// Testing membership under the class lock keeps a check that was removed during its
			// run from being scheduled again.
			if (again && checks.containsKey(check)) {
				schedule(check);
			} else {
				checks.remove(check);
			}
		}
	}

	public static synchronized void removeSystemCheck(ISystemCheck check) {
		final ScheduledFuture<?> f = checks.remove(check);
		if (f != null) {
			f.cancel(false);
		}
	}

	public static synchronized void stop() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		checks.clear();
	}

	public static void log() {
		log.info("SystemWatcher: running=" + (executor != null) + ", checks=" + checks.keySet());
	}
}
