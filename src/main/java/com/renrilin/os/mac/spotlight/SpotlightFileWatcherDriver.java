/*
 * Polls Spotlight on a background worker for items whose attribute change date falls after the
 * previous poll, and reports each returned path to the FileWatcher. Callers add existing
 * directories to a shared, synchronized set through startWatching, which also starts the worker
 * when Spotlight is available. Each worker pass runs one query, passes its results to
 * fileModified, calls finished(), and then waits checkInterval before the next pass. The query is
 * built from a time window alone; the watched set only decides whether a query runs.
 * setFileWatcher must be called before the worker starts or stop() is called, because both use the
 * watcher.
 */
package com.renrilin.os.mac.spotlight;

import com.renrilin.io.FileUtility;
import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.FunctionExecutionException;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * WARNING: THIS CLASS MUST BE THREAD SAFE.....
 */
public class SpotlightFileWatcherDriver implements IFileWatcherDriver {
    private static final Logger log = Logger.getLogger(SpotlightFileWatcherDriver.class.getName());

    /**
     * A hit on this file is reported as its parent directory instead.
     */
    private static final String DS_STORE = ".DS_Store";
    /**
     * Lower bound that setCheckInterval enforces on the polling interval.
     */
    private static final long MINUMUM_CHECK_INTERVAL = 5000;

    private FileWatcher fileWatcher;

    private final QueryWorker queryWorker;
    /**
     * Read fresh before every worker wait and compared with each query's duration, so a new value
     * applies from the next wait.
     */
    private long checkInterval = 30000;
    /** Expected type File. */
    private final Set<File> watchPaths = new HashSet<File>();
    /**
     * Fixed in the constructor; when false, the worker is never started and doWork does nothing.
     */
    private final boolean isSpotlightAvailable;

    /**
     * Validates that spotlight is installed and running.
     */
    public SpotlightFileWatcherDriver() {
        assert SystemProperties.isOs(Os.Macintosh);

        try {
            // A zero-length probe query is built, stopped and released before anything else. Any
            // Throwable from it, from creating the worker or from the availability check is
            // rethrown as a RuntimeException, so a driver is never left half-built.
            SpotlightQuery query = new SpotlightQuery(getModDateExpression(0));
            query.stopQuery();
            query.release();

            queryWorker = new QueryWorker("SpotQW");

            isSpotlightAvailable = Spotlight.getInstance().isSpotlightAvailable();
            if (!isSpotlightAvailable) {
                log.info("SPOTLIGHT IS NOT AVAILABLE.");
            }
        } catch (Throwable t) {
            throw new RuntimeException("Exception constructing Spotlight file watcher driver - t=" + t, t);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.io.filewatcher.IFileWatcherDriver#setCheckInterval(long)
     */
    public void setCheckInterval(long interval) {
        // For example, a request of 2000 is raised to 5000 rather than rejected.
        if (interval >= MINUMUM_CHECK_INTERVAL) {
            log.info("Spotlight: Setting checkInterval=" + interval);
            this.checkInterval = interval;
        } else {
            log.info("Spotlight: Manual check interval too small (" + interval + "), using minimum="
                + MINUMUM_CHECK_INTERVAL);
            this.checkInterval = MINUMUM_CHECK_INTERVAL;
        }
    }

    /**
     * Builds the Spotlight expression for changes within the last durationMs. checkChangeDate
     * passes the elapsed time plus one second, so windows overlap a little instead of leaving
     * gaps.
     */
    private String getModDateExpression(long durationMs) {
        // Round up to whole seconds so no part of the interval is missed.
        long seconds = (long) Math.ceil(MathUtils.getRatio(durationMs, 1000.0));

        // Ask Spotlight to search back seconds*1000 milliseconds from now.
        String time = "$time.now(" + (-seconds) + ")";
        String exp;
        // Tiger gets only the change-date term; other versions add a second term on
        // com_apple_backup_excludeItem.
        if (SystemProperties.isOsVersion(OsVersion.MacTiger)) {
            exp = QE.gt("kMDItemAttributeChangeDate", time);
        } else {
            exp = QE
                .and(QE.gt("kMDItemAttributeChangeDate", time), QE.notEq("com_apple_backup_excludeItem", "com.apple.backupd"));
        }
        return exp;
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.io.filewatcher.IFileWatcherDriver#setFileWatcher(com.renrilin.io.filewatcher.FileWatcher)
     */
    public void setFileWatcher(FileWatcher fileWatcher) {
        this.fileWatcher = fileWatcher;
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.io.filewatcher.IFileWatcherDriver#startWatching(java.util.Collection, boolean)
     */
    public void startWatching(Collection<File> paths, boolean watchSubDirs) throws Exception {
        // Only recursive watching is supported, but the assertion is checked only when assertions
        // are enabled.
        assert watchSubDirs;
        // The lock is held for the whole batch, so the worker's snapshot sees either none or all
        // of these paths.
        synchronized (watchPaths) {
            for (File element : paths) {
                addPath(element);
            }
        }
        ensureQueryWorkerIsStarted();
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.io.filewatcher.IFileWatcherDriver#startWatching(java.io.File, boolean)
     */
    public synchronized void startWatching(File path, boolean watchSubDirs) throws Exception {
        assert watchSubDirs;
        addPath(path);
        ensureQueryWorkerIsStarted();
    }

    /**
     * Only paths that exist and are directories are kept. Files and missing paths are logged and
     * dropped, and a repeated directory collapses into one set entry.
     */
    private void addPath(File path) {
        if (path.exists()) {
            if (path.isDirectory()) {
                synchronized (watchPaths) {
                    watchPaths.add(path);
                }
            } else {
                log.fine("Path is not a directory...not watching - path=" + path);
            }
        } else {
            log.fine("Path does not exist - path=" + path);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.io.filewatcher.IFileWatcherDriver#stopWatchingAll(java.util.Collection)
     */
    public void stopWatchingAll(Collection<File> paths) {
        for (File path : paths) {
            stopWatching(path);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.io.filewatcher.IFileWatcherDriver#stopWatching(java.io.File)
     */
    public synchronized void stopWatching(File path) {
        synchronized (watchPaths) {
            watchPaths.remove(path);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.io.filewatcher.IFileWatcherDriver#stop()
     */
    public synchronized void stop() {
        // The worker is stopped before the set is cleared and the watcher is told it has finished.
        queryWorker.stop();

        synchronized (watchPaths) {
            watchPaths.clear();
        }

        fileWatcher.finished();
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.io.filewatcher.IFileWatcherDriver#wakeup()
     */
    public synchronized void wakeup() {
        queryWorker.wakeup();
    }

    /**
     * Copies the set under its lock into absolute path strings, so the worker never iterates the
     * live set while callers change it.
     */
    private String[] getWatchPaths() {
        String[] paths;
        synchronized (watchPaths) {
            paths = new String[watchPaths.size()];
            int i = 0;
            for (File path : watchPaths) {
                paths[i] = FileUtility.fixSeparators(path.getAbsolutePath());
                i++;
            }
        }
        return paths;
    }

    /**
     * Does nothing when Spotlight is unavailable or the worker is already running, so repeated
     * startWatching calls are harmless.
     */
    private void ensureQueryWorkerIsStarted() {
        if (isSpotlightAvailable && !queryWorker.isRunning()) {
            queryWorker.start();
        }
    }

    private class QueryWorker extends AWorker {
        /**
         * Start of the next query window, advanced only after a pass completes.
         */
        private long lastQueryTime = System.currentTimeMillis();

        public QueryWorker(String threadName) {
            super(threadName);
        }

        @Override
        public void start() {
            // Resetting here makes the first window begin at start time rather than at driver
            // construction.
            lastQueryTime = System.currentTimeMillis();
            super.start();
        }

        @Override
        protected void doWork() throws Exception {
            // Captured before the query runs, so changes made during a slow query fall into the
            // next window.
            long now = System.currentTimeMillis();
            if (isSpotlightAvailable) {
                checkChangeDate(now);
                fileWatcher.finished();
                // Not reached when the query throws, so the next window widens to cover the failed
                // pass.
                lastQueryTime = now;
            }
        }

        @Override
        protected void delay() throws InterruptedException {
            super.delay();
            synchronized (this) {
                // Change check interval and I change the scan rate
                long interval = SpotlightFileWatcherDriver.this.checkInterval;
                // Waits on this worker's monitor for up to the current interval.
                this.wait(interval);
            }
        }

        private void checkChangeDate(long now) throws Exception {
            String[] watchPaths = getWatchPaths();
            // Skip the query when nothing is watched.
            if (watchPaths.length > 0) {
                // Query back to the previous run to make up for lost time.
                String queryExpression = getModDateExpression(now - lastQueryTime + 1000);
                SpotlightQuery query = new SpotlightQuery(queryExpression);
                try {
                    long start = System.currentTimeMillis();
                    List<String> paths = query.executeQueryWithResults();
                    long duration = System.currentTimeMillis() - start;

                    // A query slower than the interval means passes run back to back, so the
                    // details are logged at info level.
                    if (duration > checkInterval) {
                        log.info("Spotlight query took longer than check interval - duration(ms)=" + duration
                            + ", checkInterval=" + checkInterval + ", watchPaths=" + Arrays.toString(watchPaths)
                            + ", now=" + new Date(now) + ", lastQueryTime="
                            + new Date(lastQueryTime) + ", queryExpression=" + queryExpression + ", #paths="
                            + paths.size());
                    }

                    // Don't make the log call, the + operator and size() call if not in finer logging mode, costs CPU!
                    if (log.isLoggable(Level.FINER)) {
                        log.finer("Spotlight query - duration(ms)=" + duration + " #paths=" + paths.size());
                    }

                    for (String string : paths) {
                        File f = new File(string);
                        try {
                            // If canonicalization fails, the path as Spotlight returned it is
                            // used.
                            f = f.getCanonicalFile();
                        } catch (Exception e) {
                        }
                        File path = f;
                        if (path.getName().equals(DS_STORE)) {
                            log.fine(DS_STORE + ": Notifying with parent path " + path);
                            path = path.getParentFile();
                        }
                        // The watcher can veto each path, including the parent substituted for a
                        // .DS_Store hit.
                        if (!fileWatcher.ignore(path)) {
                            fileWatcher.fileModified(path);
                        } else {
                            log.fine("Ignored: " + path);
                        }
                    }

                } finally {
                    // Released on every exit path, including when the query or a listener throws.
                    query.release();
                }
            } else {
                log.finer("No watch paths, skipping query.");
            }
        }

        @Override
        protected boolean handleException(Throwable e) {
            // These failures are logged without a stack trace; any other Throwable is logged with
            // one.
            if (e instanceof FunctionExecutionException) {
                log.warning("Exception running Spotlight FileWatcher! " + e);
            } else {
                log.log(Level.WARNING, "Exception running Spotlight FileWatcher! " + e, e);
            }
            // Return true so the next iteration runs even if this fails.
            return true;
        }

    }

}
