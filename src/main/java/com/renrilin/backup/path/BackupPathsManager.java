package com.renrilin.backup.path;

import com.ixlatra.jna.SolarisUtils;
import com.ixlatra.jna.fen.OpenSolarisFileWatcherDriver;
import com.ixlatra.jna.inotify.JNAInotifyFileWatcherDriver;
import com.renrilin.backup.BackupConfig;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupPathsConfig;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.event.backup.BackupStatsChangedEvent;
import com.renrilin.backup.event.scan.ScanStartedEvent;
import com.renrilin.backup.event.scan.ScanStatsChangedEvent;
import com.renrilin.backup.event.scan.ScanStoppedEvent;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.FileTodoIndex;
import com.renrilin.backup.save.FileTodoSet;
import com.renrilin.bplusj.BplusTreeCleared;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.CryptoException;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFileIOException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOIterator;
import com.renrilin.io.filewatcher.IBackupPathsListener;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.io.filewatcher.IScheduledFileQueueListener;
import com.renrilin.io.filewatcher.ScheduledFileAction;
import com.renrilin.io.filewatcher.ScheduledFileQueue;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathSet;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.mac.spotlight.Spotlight;
import com.renrilin.os.mac.spotlight.SpotlightFileWatcherDriver;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.os.win.io.Win32FileWatcherDriver;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Throttler;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the queue listener so batched watcher events land here, and the volume handler so
 * that mounting a drive that holds a missing backup path triggers a rescan.
 */
public final class BackupPathsManager implements IScheduledFileQueueListener, VolumeWatcher.IVolumeHandler {

    private static final Logger log = Logger.getLogger(BackupPathsManager.class.getName());
    /**
     * Prefix on every message from this class; msg() also appends toString(), so each logged line
     * carries the current running flags and stats.
     */
    private static final String LOG_PREFIX = "BPM:: ";

    /**
     * Limits the permission and schedule re-check in checkStopped to once per 10 s of checking,
     * and is also the longest that start() waits for an earlier scan to finish.
     */
    private final static long OK_INTERVAL = 10000; // 10 seconds check interval
    /**
     * Length of the pause a full scan takes after an error rescan was requested, and the periodic
     * wake-up used by ScanWorker.delay.
     */
    private final static long ERROR_RESCAN_DELAY = 60000; // 1 minute

    /**
     * Construction time; on Mac, createFileWatcherDriver measures its 3-minute grace period for
     * Spotlight from this value.
     */
    private final long created;
    /**
     * Makes backupManager.watcherUnavailable() fire at most once per instance, even though driver
     * creation is retried on every queue start.
     */
    private boolean indicatedWatcherUnavailable;
    private final BackupManager backupManager;
    private final RootPaths roots;
    /**
     * Null until setUp; reloaded there and in backupPathsChanged, and read by the scan, the
     * watcher path and the delete check.
     */
    private PathSelectionRules rules;
    /**
     * May be null, which checkFiles treats as no manual watching.
     */
    private IPatternList manualFileWatchPatterns;

    /**
     * Selected paths that were absent when a scan started or whose volume was removed during a
     * scan. Synchronized because volume callbacks touch it from other threads; while it is
     * non-empty, runFullScan leaves the delete check set for the next scan.
     */
    private final Set<Path> missingPaths = Collections.synchronizedSet(new LinkedHashSet<Path>());

    private final ScanWorker scanWorker;
    /**
     * Set by start() and cleared by stopScanner(); checkStopped aborts a scan as soon as it is
     * false.
     */
    private boolean scannerRunning;
    /**
     * True from scanStarted until the finally block of scanStopped; waitUntilStopped polls it and
     * volumeRemoved only records missing paths while it is true.
     */
    private boolean scanInProgress;
    /**
     * Set and cleared by fileCheckStarted and fileCheckDone around each watcher batch.
     */
    private boolean fileCheckInProgress; // from scheduled file queue
    /**
     * Cleared by stopScheduledFileQueue; checkStopped aborts a watcher batch when it is false.
     */
    private boolean fileQueueRunning;
    private final ScanStats stats;

    /**
     * Collects watcher events, holds them for the watcher no-activity interval and then calls
     * handleScheduledFileActions on this instance.
     */
    private final ScheduledFileQueue scheduledFileQueue;
    /**
     * Created lazily and kept once non-null; it stays null on platforms without a driver, after a
     * failed construction, and on Mac once Spotlight has not become available within three
     * minutes.
     */
    private IFileWatcherDriver driver;

    /**
     * Persistent record of every file seen in the current scan; checkForDeleted treats a manifest
     * entry missing from it as deleted on the source. After construction every use happens inside
     * ftsMonitor.
     */
    private final FileTodoSet fileTodoSet;
    private final FileTodoSetMonitor ftsMonitor = new FileTodoSetMonitor();

    /**
     * Replaced as a whole array under targetsMonitor rather than modified in place, so a caller of
     * getTargets can iterate its snapshot without holding the lock.
     */
    private BackupTarget[] targets = new BackupTarget[0];
    private final BackupTargetsMonitor targetsMonitor = new BackupTargetsMonitor();

    private boolean setUp;

    /**
     * throttle() is called once per file checked and once per manifest entry during the delete
     * check, which paces both passes.
     */
    private final Throttler.ThrottlerInstance throttlerInstance;

    /**
     * The same listener object is passed to every config value in addConfigListeners, so
     * removeConfigListeners can detach it by the same reference.
     */
    private final IListener listener = new Listener(this);

    /**
     * Lets isOkToRun succeed without an active backup schedule so that a requested immediate scan
     * can start; runFullScan clears it after any pass that was not stopped.
     */
    private boolean scanNow;
    /**
     * Time of the last permission and schedule check made by checkStopped.
     */
    private long lastOkCheck;

    /**
     * Only set on Mac; isSelected uses it to honour per-directory exclude-from-backup flags.
     */
    private final Spotlight spotlight;

    /**
     * Only drivers that accept per-path registration are stored here; during scans every found
     * file and directory is registered with it when watching is enabled, and shouldScanNow forces
     * a scan if it holds no paths.
     */
    private IBackupPathsListener pathsListener;

    /**
     * True from errorRescan() until the next full scan consumes it in waitIfErrorRescan, so only
     * one RescanWork is queued per error burst.
     */
    private boolean errorRescan;
    /**
     * Empty array used only as the lock and wait/notify object for the error rescan flag.
     */
    private final Object[] errorMonitor = new Object[0];

    /**
     * Builds the persistent stores from the configured cache path, renaming legacy files first,
     * and sets the queue intervals; nothing is opened, watched or started until setUp and start.
     */
    public BackupPathsManager(BackupManager backupManager) {
        this.created = System.currentTimeMillis();
        this.backupManager = backupManager;
        this.spotlight = SystemProperties.isOs(Os.Macintosh) ? Spotlight.getInstance() : null;
        this.roots = backupManager.getRoots();
        this.throttlerInstance = backupManager.getThrottler().getInstance();
        this.stats = ScanStats.getInstance(getScanStatsPath());
        this.fileTodoSet = new FileTodoSet(getFileTodoSetPath());
        this.scanWorker = new ScanWorker();
        this.scheduledFileQueue = new ScheduledFileQueue(this);
        long manualCheckInterval = getConfig().manualFileChangeCheckInterval.getValue();
        scheduledFileQueue.setManualFileChangeCheckInterval(manualCheckInterval);
        updateChangedFileDelay();
    }

    /**
     * Return the path to the scan stats db. We've renamed the db from '~ss' to 'cpss'. Rename the db if necessary.
     * 
     * @return path
     */
    private String getScanStatsPath() {
        // The stats file is renamed only when the legacy file exists and the new one does not, so
        // an existing new file is never replaced; the new path is returned in every case.
        String cache = getConfig().cachePath.getValue();
        String statsPath = cache + "/" + "cpss";
        // Rename the db file if necessary
        final String legacyPath = cache + "/" + "~ss";
        File legacyFile = new File(legacyPath);
        if (legacyFile.exists()) {
            File newFile = new File(statsPath);
            if (!newFile.exists()) {
                log.info("Renaming scan stats from " + legacyFile + " to " + newFile);
                legacyFile.renameTo(newFile);
            }
        }
        return statsPath;
    }

    /**
     * Return the path to the file todo set db. We've renamed the db from '~gft' to 'cpgft'. Rename the db if necessary.
     * 
     * @return path
     */
    private String getFileTodoSetPath() {
        // Only the presence of the legacy path is checked here before FileTodoSet.renameFiles
        // moves the store's files as a group; the new path is returned in every case.
        String cache = getConfig().cachePath.getValue();
        String ftsPath = cache + "/" + "cpgft";
        // Rename the db files if necessary
        final String legacyPath = cache + "/" + "~gft";
        if (new File(legacyPath).exists()) {
            FileTodoSet.renameFiles(legacyPath, ftsPath);
        }
        return ftsPath;
    }

    public synchronized void setUp() {
        this.setUp = true;
        this.rules = getConfig().backupPaths.getPathSelectionRules();
        this.manualFileWatchPatterns = getConfig().backupPaths.manualFileWatchPatterns.getValue();
        addConfigListeners();
        if (backupManager.isSourceBackupAllowed()) {
            createFileWatcherDriver();
        }
        openFiles();
    }

    public synchronized void tearDown() {
        stop();
        closeFiles();
        clearTargets();
        removeConfigListeners();
        this.setUp = false;
    }

    /**
     * Path-set, exclude and watch-pattern changes all lead to backupPathsChanged, while
     * scanInterval and scanTime share ScanModifiedEvent.
     */
    private void addConfigListeners() {
        BackupConfig config = getConfig();
        config.backupPaths.pathSet.addListener(listener, BackupPathsConfig.Events.PathSetModifiedEvent.class);
        config.backupPaths.userExcludes.addListener(listener, BackupPathsConfig.Events.UserExcludesModifiedEvent.class);
        config.backupPaths.visibleSystemExcludes.addListener(listener, BackupPathsConfig.Events.VisibleSystemExcludesModifiedEvent.class);
        config.backupPaths.systemExcludes.addListener(listener, BackupPathsConfig.Events.SystemExcludesModifiedEvent.class);
        config.backupPaths.manualFileWatchPatterns.addListener(listener, BackupPathsConfig.Events.ManualFileWatchPatternsModifiedEvent.class);
        config.scanInterval.addListener(listener, BackupConfig.Events.ScanModifiedEvent.class);
        config.scanTime.addListener(listener, BackupConfig.Events.ScanModifiedEvent.class);
        config.watcherNoActivityInterval.addListener(listener, BackupConfig.Events.WatcherNoActivityIntervalModifiedEvent.class);
        config.watchFiles.addListener(listener, BackupConfig.Events.WatchFilesModifiedEvent.class);
    }

    private void removeConfigListeners() {
        BackupConfig config = getConfig();
        config.backupPaths.pathSet.removeListener(listener);
        config.backupPaths.userExcludes.removeListener(listener);
        config.backupPaths.visibleSystemExcludes.removeListener(listener);
        config.backupPaths.systemExcludes.removeListener(listener);
        config.backupPaths.manualFileWatchPatterns.removeListener(listener);
        config.scanInterval.removeListener(listener);
        config.scanTime.removeListener(listener);
        config.watcherNoActivityInterval.removeListener(listener);
        config.watchFiles.removeListener(listener);
    }

    private void openFiles() {
        try {
            synchronized (ftsMonitor) {
                try {
                    fileTodoSet.open();
                } catch (BplusTreeCleared e) {
                    DebugException d = new DebugException(msg("The global file todo set was cleared...rescan!" + e), e);
                    log.log(Level.WARNING, d.getMessage(), d);
                    errorRescan();
                    fileTodoSet.open();
                }
            }
        } catch (Throwable e) {
            DebugException d = new DebugException(msg("Exception opening files " + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
        }
    }

    private void closeFiles() {
        synchronized (ftsMonitor) {
            fileTodoSet.close();
        }
    }

    /**
     * Queue a rescan after an error, unless one is already pending.
     */
    public void errorRescan() {
        // A second call before the next full scan starts only logs, because the flag is reset only
        // in waitIfErrorRescan; the queued work has the highest priority RescanWork reports.
        synchronized (errorMonitor) {
            if (!errorRescan) {
                errorRescan = true;
                backupManager.enqueueBackupWork(new RescanWork());
            } else {
                log.finer(msg("Error rescan already issued"));
            }
        }
    }

    private BackupConfig getConfig() {
        return backupManager.getConfig();
    }

    public ScanStats getScanStats() {
        return stats;
    }

    public ScheduledFileQueue.ScheduledFileStats getScheduledFileQueueStats() {
        return scheduledFileQueue.getStats();
    }

    public synchronized void start() {
        if (setUp) {
            if (!scannerRunning) {
                if (isOkToRun()) {
                    waitUntilStopped(OK_INTERVAL);
                    log.fine(msg("Starting BackupPathsManager scanner."));
                    scannerRunning = true;
                    scanWorker.start();
                }
            } else if (log.isLoggable(Level.FINER)) {
                log.finer(msg("BackupPathsManager scanner is already running."));
            }
        } else {
            log.info(msg("BackupPathsManager is not setup when trying to start."));
        }
    }

    /**
     * Permission is checked first and blocks in every case; scanNow skips only the schedule check.
     * Example: permission granted, no backup schedule active, scanNow true gives true; the same
     * with scanNow false gives false.
     */
    private boolean isOkToRun() {
        // Don't run without source permission
        boolean allowed = backupManager.isSourceBackupAllowed();
        if (!allowed) {
            log.fine(msg("BackupPathsManager does not have permission to run."));
            return false;
        }
        if (scanNow) {
            return true;
        }
        // Don't run if a backup schedule is not currently happening
        boolean scheduled = backupManager.isBackupEnabled();
        if (!scheduled) {
            log.info(msg("BackupPathsManager is not currently scheduled to run."));
            return false;
        }
        return true;
    }

    public synchronized void stop() {
        try {
            stopScheduledFileQueue();
            stopScanner();
        } catch (Throwable e) {
            DebugException d = new DebugException(msg("Exception stopping BackupPathsManager! e=" + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
        }
    }

    /**
     * wait(500) releases this monitor, so scanStopped and ScanWorker.finish can notifyAll and end
     * the wait early. With timeToWait 2000 and no wake-up, durations of 500, 1000, 1500 and 2000
     * ms keep waiting and it returns after the fifth wait at about 2500 ms.
     */
    private synchronized void waitUntilStopped(long timeToWait) {
        if (scanInProgress) {
            log.fine(msg("Waiting for current scan to completely stop before restarting."));
            long start = System.currentTimeMillis();
            while (scanInProgress) {
                try {
                    wait(500);
                } catch (InterruptedException e) {
                    // Clears the interrupt status so the loop keeps polling instead of failing on
                    // every later wait.
                    Thread.interrupted();
                }
                long duration = System.currentTimeMillis() - start;
                if (duration > timeToWait) {
                    log.warning(msg("Waited long enough for scan to stop - timeToWait=" + timeToWait + ", duration=" + duration));
                    return;
                }
            }
            if (log.isLoggable(Level.FINER)) {
                log.finer(msg("Done waiting for scan to stop - time(ms)=" + (System.currentTimeMillis() - start)));
            }
        }
    }

    /**
     * Waking errorMonitor lets a scan thread that is in its one-minute error pause return early
     * and then hit checkStopped.
     */
    private synchronized void stopScanner() {
        if (scannerRunning) {
            log.fine(msg("Stopping BackupPathsManager scanner."));
            scannerRunning = false;
            scanWorker.stop();
            wakeupErrorRescan();
            waitUntilStopped(2000); // Give it time to quit
        }
    }

    private void updateChangedFileDelay() {
        // The no-activity interval is re-read from config here, both at construction and when the
        // config value changes.
        scheduledFileQueue.setScheduledDelay(getConfig().watcherNoActivityInterval.getValue());
    }

    /**
     * The decision is made under this object's lock, but updateWatchFiles runs after the lock is
     * released, and only when the queue was started in this call.
     */
    private void startScheduledFileQueue() {
        boolean updateWatchFiles = false;
        synchronized (this) {
            // The queue is restarted when the flag says running but the queue reports its schedule
            // is no longer running.
            if (fileQueueRunning && scheduledFileQueue.isScheduleRunning()) {
                if (log.isLoggable(Level.FINEST)) {
                    log.finest(msg("Scheduled file queue is already running."));
                }
            } else {
                if (backupManager.isSourceBackupAllowed()) {
                    // False only while Mac waits for Spotlight; the queue then stays stopped and
                    // the next ScanWorker.delay tries again.
                    if (!createFileWatcherDriver()) {
                        return;
                    }
                    log.fine(msg("Starting Scheduled file queue."));
                    fileQueueRunning = true;
                    scheduledFileQueue.startSchedule();
                    scheduledFileQueue.setPathSelectionRules(rules);
                    updateWatchFiles = true;
                } else {
                    if (log.isLoggable(Level.FINER)) {
                        log.finer(msg("Scheduled file queue does not have permission to run."));
                    }
                }
            }
        }
        if (updateWatchFiles) {
            updateWatchFiles();
        }
    }

    /**
     * Based on the OS and version, create an appropriate file watcher driver.
     * 
     * @return true if the file watcher was created or false if we're waiting for spotlight to be ready, which can take a while
     */
    private boolean createFileWatcherDriver() {
        log.info(LOG_PREFIX + "Creating scheduled file queue watcher driver.");
        // Any exception while constructing a driver is logged and leaves driver null, which then
        // leads to the one-time watcherUnavailable notice.
        if (driver == null) {
            pathsListener = null; // only driver types that implement this listener should set this
            try {
                Os os = SystemProperties.getOs();
                if (os.equals(Os.Windows)) {
                    Win32FileWatcherDriver driver = new Win32FileWatcherDriver();
                    this.driver = driver;
                } else if (os.equals(Os.Macintosh)) {
                    boolean avail = Spotlight.getInstance().isSpotlightAvailable();
                    if (avail) {
                        SpotlightFileWatcherDriver driver = new SpotlightFileWatcherDriver();
                        this.driver = driver;
                        long checkInterval = getConfig().fileChangeCheckInterval.getValue();
                        driver.setCheckInterval(checkInterval);
                    } else if (System.currentTimeMillis() - created < 180000) { // only wait 3 minutes
                        log.fine(msg("Spotlight is not available but we haven't waited 3 minutes.  Giving it more time."));
                        return false;
                    }
                } else if (os.equals(Os.Linux)) {
                    JNAInotifyFileWatcherDriver driver = new JNAInotifyFileWatcherDriver();
                    this.driver = driver;
                    pathsListener = driver;
                } else if (os.equals(Os.Solaris)) {
                    // On Solaris only the OpenSolaris version gets a driver; other versions leave
                    // driver null.
                    OsVersion osVersion = SolarisUtils.getOSVersion(os);
                    if (osVersion.equals(OsVersion.OpenSolaris)) {
                        OpenSolarisFileWatcherDriver driver = new OpenSolarisFileWatcherDriver();
                        this.driver = driver;
                        pathsListener = driver;
                    }
                }
            } catch (Exception e) {
                String msg = msg("Exception initializing WatcherDriver - e=" + e);
                log.log(Level.WARNING, msg, new DebugException(msg, e));
            }
        }
        // Mac is the only platform that passes true for the delayed check.
        boolean delayCheck = SystemProperties.isOs(Os.Macintosh);
        scheduledFileQueue.setFileWatcherDriver(driver, delayCheck);
        // Reported once per instance, however many times the queue is restarted without a driver.
        if (driver == null && !indicatedWatcherUnavailable) {
            indicatedWatcherUnavailable = true;
            backupManager.watcherUnavailable();
        }
        return true;
    }

    private synchronized void stopScheduledFileQueue() {
        if (fileQueueRunning) {
            log.fine(msg("Stopping Scheduled file queue."));
            fileQueueRunning = false;
            scheduledFileQueue.stop();
        }
    }

    public boolean isRunning() {
        return scannerRunning || fileQueueRunning;
    }

    public boolean isScannerRunning() {
        return scannerRunning;
    }

    public boolean isScanInProgress() {
        return scanInProgress;
    }

    /**
     * True while either a full scan or a watcher batch is adding files.
     */
    public boolean isUpdateInProgress() {
        return scanInProgress || fileCheckInProgress;
    }

    public boolean isWatcherRunning() {
        return fileQueueRunning;
    }

    /**
     * Reload the selection rules and watch patterns, then rescan now.
     */
    public final void backupPathsChanged() {
        rules = getConfig().backupPaths.getPathSelectionRules();
        manualFileWatchPatterns = getConfig().backupPaths.manualFileWatchPatterns.getValue();
        rescan(false, true /* scan now */);
    }

    /**
     * <p>Rescan without checking for deleted files.
     */
    public void rescan() {
        // Neither checks for deletes nor forces a scan outside the schedule; RescanWork uses this
        // form.
        rescan(false/* check for deleted files */, false);
    }

    /**
     * <p>Stop and start scan.
     * <p>
     * <p>checkForDeletes - specifies that each file version in the FMF should be checked for deleted.
     */
    public synchronized void rescan(boolean checkForDeletes, boolean scanNow) {
        log.fine(msg("rescan() - checkForDeletes=" + checkForDeletes + ", scanNow=" + scanNow));
        stop();
        ThreadUtils.delay(100); // give stop some time to settle
        this.scanNow = scanNow;
        stats.clearLastScan();
        stats.save();
        if (isOkToRun()) {
            resetScanStats();
            if (checkForDeletes) {
                stats.setCheckForDeletes(true);
                stats.save();
            }
            start();
        }
    }

    public void resetScanStats() {
        stats.clearAndSave();
    }

    private void sendStatsChanged() {
        backupManager.sendEvent(new ScanStatsChangedEvent(stats));
    }

    /**
     * A ResourceFile is unwrapped to its actual file before scheduling, and the retry delay
     * depends on whether the destination is hosted.
     */
    public void addRetry(File sourceFile, boolean hostedDestination) {
        long fileRetryDelay = backupManager.getFileRetryDelay(hostedDestination);
        if (sourceFile instanceof ResourceFile) {
            sourceFile = ((ResourceFile) sourceFile).getActualFile();
        }
        scheduledFileQueue.addRetry(sourceFile, fileRetryDelay);
    }

    /**
     * Flush any scheduled files and wait for up to waitTime.
     * 
     * @param waitTime max time to wait
     */
    public void flushScheduledFiles(long waitTime) {
        // The flush is always requested; a waitTime of zero or less returns at once, otherwise the
        // method polls every 100 ms, so 2000 ms allows about 20 polls.
        scheduledFileQueue.flushScheduledFiles();
        if (waitTime > 0) {
            long start = System.currentTimeMillis();
            while (scheduledFileQueue.isFlushing() && System.currentTimeMillis() - start < waitTime) {
                ThreadUtils.delay(100);
            }
        }
    }

    /**
     * Does nothing unless the queue is running. With watching on, it refreshes the ignore list and
     * starts a watch on each path flagged for watching, logging and skipping paths that fail; with
     * watching off, it flushes pending events for up to 2 s before stopping all watches.
     */
    private void updateWatchFiles() {
        if (fileQueueRunning) {
            boolean shouldWatch = getConfig().watchFiles.getValue();

            if (shouldWatch) {
                /**
                 * Since the patterns could have changed, set the new list even if we're already watching.
                 */
                scheduledFileQueue.setIgnoreList(rules.getAllExcludes());

                Collection<Path> pathsToWatch = getPathsToWatch();

                for (Path backupPath : pathsToWatch) {
                    try {
                        if (backupPath.isWatch()) {
                            File file = new File(backupPath.getSafePath());
                            scheduledFileQueue.startWatching(file);
                        }
                    } catch (Exception e) {
                        // Continue trying to start watching paths
                        String msg = msg("Exception watching backup path...skipping - bp=" + backupPath + ", " + e);
                        log.log(Level.WARNING, msg, new DebugException(msg, e));
                    }
                }

                log.fine(msg("Watching started. " + scheduledFileQueue));
            } else {
                flushScheduledFiles(2000);
                scheduledFileQueue.stopWatchingAll();
                log.fine(msg("Watching stopped. " + scheduledFileQueue));
            }
        } else {
            log.fine(msg("Updating watch files state but scheduled file queue is not running."));
        }
    }

    /**
     * Get the paths to watch. Most platforms just watch the top level selected paths. Windows watches each fixed drive that
     * contains a selected path.
     * 
     * @return Collection of Path
     */
    private Collection<Path> getPathsToWatch() {
        // On Windows the watch set is the fixed drive roots that contain a selection. Example:
        // selections C:\Users\x and D:\data with fixed drives C:, D: and E: give watches on C:\
        // and D:\ only.
        final Collection<Path> topLevelPaths = rules.getTopLevelPaths();
        if (!SystemProperties.isOs(Os.Windows)) {
            return topLevelPaths;
        }
        final Collection<Volume> rootFiles = RootPaths.getFixedRootFiles();
        PathSet pathSet = new PathSet();
        for (Volume file : rootFiles) {
            pathSet.addPath(file.getRootDir());
        }
        final Collection<Path> pathsToWatch = pathSet.getTopLevelPaths();
        Iterator<Path> iterator = pathsToWatch.iterator();
        while (iterator.hasNext()) {
            Path path = iterator.next();
            boolean hasSelected = hasSelectedFiles(path, topLevelPaths);
            if (!hasSelected) {
                iterator.remove();
            }
        }
        return pathsToWatch;
    }

    /**
     * True as soon as one selected top-level path lies within the given drive root; an empty
     * selection gives false.
     */
    private boolean hasSelectedFiles(Path drive, Collection<Path> topLevel) {
        for (Path top : topLevel) {
            if (drive.contains(top)) {
                return true;
            }
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.io.filewatcher.IScheduledFileQueueListener#handleScheduledFileActions
     */
    public void handleScheduledFileActions(Collection<ScheduledFileAction> files) {
        log.fine(LOG_PREFIX + "START Handling scheduled files - #files=" + files.size());
        fileCheckStarted();
        try {
            for (ScheduledFileAction action : files) {
                File file = action.getFile();
                FileId parentFileId = FileId.getParentFileId(file);
                FileStat fileStat = FileStat.getFileStat(file);
                checkFiles(new Context(false), fileStat, parentFileId, false);
            }
        } catch (DataFileIOException e) {
            DebugException d = new DebugException(msg("DataFileIOException handling schedule file actions! " + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
        } catch (BplusTreeCleared e) {
            DebugException d = new DebugException(msg("BplusTreeCleared handling schedule file actions...rescan!" + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
            errorRescan();
        } catch (StoppedException e) {
            log.fine(msg("Watcher is not running...stopped file system check."));
        }
        fileCheckDone();
        log.fine(LOG_PREFIX + "DONE Handling scheduled files - #files=" + files.size());
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.io.filewatcher.IScheduledFileQueueListener#handleQueueChange
     */
    public void handleQueueChange(ScheduledFileQueue.ScheduledFileStats scheduledFileStats) {
        // Copies the queue's pending-file counts into every target's backup stats and sends a
        // stats event per target.
        log.finer(LOG_PREFIX + "START Handling queue change notification. scheduledFileStats=" + scheduledFileStats);
        BackupTarget[] targets = getTargets();
        for (BackupTarget target : targets) {
            BackupStats backupStats = target.getStats();
            // Take the scheduled file stats and add them to the backup stats
            backupStats.updateScheduleFileStats(scheduledFileStats);
            // Send stats event
            backupManager.sendEvent(new BackupStatsChangedEvent(target));
        }
        log.finer(LOG_PREFIX + "DONE Handling queue change notification.");
    }

    private void runFullScan() {
        log.info(msg("Running full scan. throttler=" + throttlerInstance.getInfo()));
        Stopwatch sw = new Stopwatch();
        boolean stopped = false;
        try {
            waitIfErrorRescan();
            checkStopped(true /* scan */);
            resetScanStats();
            stats.startScanning();
            backupManager.sendEvent(new ScanStartedEvent());
            scanStarted();
            Context ctx = new Context(true);
            Collection<Path> paths = getPathsToScan();
            clearGlobalFileTodos();
            clearTargetFileTodos();
            checkStopped(true /* scan */);
            scanBackupPaths(ctx, paths);
            if (stats.isCheckForDeletes()) {
                commitGlobalTodos();
                checkAllForDeleted();
            }
        } catch (StoppedException e) {
            stopped = true;
            log.fine(msg("Scanner is not running...stopped file system check."));
        } catch (BplusTreeCleared e) {
            DebugException d = new DebugException(msg("BplusTreeCleared while scanning...rescan! " + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
            errorRescan();
        } catch (Throwable e) {
            DebugException d = new DebugException(msg("Unexpected Exception while scanning.  Setting last completed date! " + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
        } finally {
            long scanDuration = sw.stop();
            // Only completed or failed passes update the completion date and duration;
            // checkForDeletes stays set while paths are missing.
            if (!stopped) {
                scanNow = false;
                stats.setLastCompletedScanDate(System.currentTimeMillis());
                if (missingPaths.isEmpty()) {
                    // While paths are missing, the delete check is kept for the next scan.
                    stats.setCheckForDeletes(false);
                }
                stats.setScanDurationInMs(scanDuration);
            }
            // stopScanning, save and scanStopped run for every outcome, so scanInProgress is
            // cleared and the queues learn the scan ended even after a stop.
            stats.stopScanning();
            stats.save();
            scanStopped(!stopped);
            log.info(msg("Done scanning files. time(ms)=" + scanDuration + ", stopped=" + stopped));
        }
        SystemProperties.gc("End of scan", Level.INFO);
    }

    /**
     * Holds errorMonitor while waiting, which wait releases; the flag is cleared in finally
     * however the wait ends, so a later errorRescan can queue work again. stopScanner's notify can
     * cut the one-minute pause short.
     */
    private void waitIfErrorRescan() {
        synchronized (errorMonitor) {
            if (errorRescan) {
                try {
                    log.warning(msg("Error rescan! Delaying 1 minute."));
                    errorMonitor.wait(ERROR_RESCAN_DELAY);
                } catch (InterruptedException e) {
                    Thread.interrupted();
                } finally {
                    errorRescan = false;
                }
            }
        }
    }

    private void wakeupErrorRescan() {
        synchronized (errorMonitor) {
            errorMonitor.notifyAll();
        }
    }

    /**
     * Rebuilds missingPaths from scratch each pass and creates a ScanPath entry for each newly
     * selected path; paths that do not exist are marked missing and still returned.
     */
    private Collection<Path> getPathsToScan() {
        missingPaths.clear();
        Collection<Path> paths = rules.getAllSelectedPaths();
        for (Path path : paths) {
            String safePath = path.getSafePath();
            FileStat stat = FileStat.getFileStat(safePath);
            // The scan path should have been created in the scan target stats
            ScanPath scanPath = stats.getScanPath(safePath);
            if (scanPath == null) {
                scanPath = new ScanPath(safePath, path.isDirectory(), stat.isSymlink());
                stats.addScanPath(scanPath);
            }
            if (!stat.exists()) {
                scanPath.setMissing(true);
                log.warning(LOG_PREFIX + "Given backup path does not exist - path=" + path);
                missingPaths.add(path);
            }
        }
        return paths;
    }

    /**
     * Missing paths are skipped but still get their last scan date; the stats are saved after
     * every path so progress survives a stop. Once a Mac path under /Volumes/ sets followVolumes
     * on the shared context, it stays set for the remaining paths of the pass.
     */
    private void scanBackupPaths(Context ctx, Collection<Path> paths) throws StoppedException, DataFileIOException, IOException {
        for (Path path : paths) {
            // Find the scan target stats that will be updated with files scanned and size
            String safePath = path.getSafePath();
            stats.setCurScanPath(safePath);
            ScanPath scanPath = stats.getScanPath(safePath);
            if (scanPath == null) {
                log.warning(LOG_PREFIX + "Missing scan path stats for safePath=" + safePath);
                continue;
            }
            if (!scanPath.isMissing()) {
                File file = new File(safePath);
                if (isMac() && safePath.startsWith("/Volumes/")) {
                    ctx.followVolumes = true;
                }
                FileId parentFileId = FileId.getParentFileId(file);
                FileStat fileStat = FileStat.getFileStat(file);
                checkFiles(ctx, fileStat, parentFileId, true /* topLevel */);
            }
            stats.setLastScanDate(System.currentTimeMillis());
            stats.save();
        }
    }

    /*
     * Check a file against the selection rules, add it to the global todo set and all targets, and recurse into directories.
     */
    private void checkFiles(Context ctx, FileStat fileStat, FileId parentFileId, boolean topLevel) throws StoppedException, DataFileIOException, BplusTreeCleared {
        // Checked for every file, so a stop or loss of permission takes effect within one file of
        // the walk.
        checkStopped(ctx.scan);
        throttlerInstance.throttle();
        if (fileStat.isSpecialFile()) {
            return;
        }
        // check the selection rules
        if (!isSelected(fileStat)) {
            return;
        }
        // On Mac, directories under /Volumes/ are skipped unless the pass began at a /Volumes/
        // path.
        if (isMac() && !ctx.followVolumes) {
            if (fileStat.isDirectory()) {
                if (fileStat.getSafePath().startsWith("/Volumes/")) {
                    // Mac's treat items in /Volumes as top-level folders and we don't want to go there by default.
                    return;
                }
            }
        }
        try {
            FileId fileId = FileId.getFileId(fileStat.getSafePath());
            if (fileStat.exists()) { // file exists
                BackupFile backupFile = addFileToAll(ctx, fileStat, fileId, parentFileId, topLevel);
                boolean directory = backupFile.isDirectory();
                if (directory) {
                    addChildFiles(ctx, fileStat, fileId);
                }
                // watch the backup file if needed
                if (ctx.scan && pathsListener != null && getConfig().watchFiles.getValue()) {
                    if (directory) {
                        pathsListener.addBackupDirectory(backupFile.getSourceFile());
                    } else {
                        pathsListener.addBackupFile(backupFile.getSourceFile());
                    }
                }
                // start manual watching if needed
                if (ctx.scan && manualFileWatchPatterns != null && manualFileWatchPatterns.match(fileStat.getSafePath())) {
                    if (log.isLoggable(Level.FINER)) {
                        log.finer(msg("Start manual watch of file=" + fileStat));
                    }
                    scheduledFileQueue.startManualWatching(fileStat.getFile());
                }
            } else if (!ctx.scan) {
                // file does not exist and this is a watcher event
                // this will get added to the backup queue as a delete (if
                // it exists in any manifests)
                addDeletedTreeToAll(fileId);
            }
        } catch (StoppedException e) { // just pass it along, return to caller
            throw e;
        } catch (DataFileIOException e) { // just pass it along, return to caller
            throw e;
        } catch (BplusTreeCleared e) { // just pass it along, return to caller
            throw e;
        } catch (Throwable e) { // catch anything unexpected and keep going
            if (e instanceof OutOfMemoryError) { // keep going...send event
                backupManager.sendEvent(new OutOfMemoryEvent(this, (OutOfMemoryError) e, "OutOfMemoryError checking files...closing all target manifests!"));
            } else { // keep going...log
                String msg = msg("Exception adding source file...skipping - fileStat=" + fileStat + ", " + e);
                log.log(Level.WARNING, msg, new DebugException(msg, e));
            }
        }
    }

    /**
     * A symlink rejected as a file gets a second check as a directory. Only rule rejections
     * increment the ignored count; a Spotlight exclusion returns false without counting.
     */
    private boolean isSelected(FileStat fileStat) {
        boolean selected = rules.isSelected(fileStat.getSafePath(), fileStat.isDirectory());
        if (selected) {
            if (spotlight != null && fileStat.isDirectory()) {
                boolean excludedFromBackup = spotlight.isExcludedFromBackup(fileStat.getSafePath());
                if (excludedFromBackup) {
                    log.fine(LOG_PREFIX + "File flagged as exclude from backup...skipping - " + fileStat);
                    return false;
                }
            }
            return true;
        }
        if (fileStat.isSymlink() && rules.isSelected(fileStat.getSafePath(), true/* force directory */)) {
            log.info(LOG_PREFIX + "Including selected symlink directory " + fileStat);
            return true;
        }
        stats.incrementNumIgnored();
        if (finer()) {
            log.finer(LOG_PREFIX + "Ignoring fileStat=" + fileStat);
        }
        return false;
    }

    /**
     * Starts or stops depending on current source backup permission.
     */
    public synchronized void checkPermissions() {
        boolean allowed = backupManager.isSourceBackupAllowed();
        log.fine(LOG_PREFIX + "BackupPathsManager.checkPermissions(): allowed=" + allowed);
        if (allowed) {
            start();
        } else {
            stop();
        }
    }

    /**
     * The permission and schedule check runs at most once per OK_INTERVAL: after a check at 0 s,
     * calls at 4 s and 9 s skip it and a call at 10.5 s repeats it. The running-flag check then
     * applies to every call, using the scanner flags for scans and the queue flag for watcher
     * batches.
     */
    private void checkStopped(boolean scan) throws StoppedException {
        // Checking if backup is still enabled is only done once per OK_INTERVAL, not for every file checked
        long now = System.currentTimeMillis();
        if (now - lastOkCheck > OK_INTERVAL) {
            lastOkCheck = now;
            boolean ok = isOkToRun();
            if (!ok) {
                log.info(LOG_PREFIX + "Backup is no longer enabled! Stopping...");
                throw new StoppedException();
            }
        }
        if (scan) {
            if (!isScannerRunning() || !scanWorker.isRunning()) {
                throw new StoppedException();
            }
        } else {
            if (!isWatcherRunning()) {
                throw new StoppedException();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.os.VolumeWatcher.IVolumeHandler#initialVolumes(java.util.Collection)
     */
    public void initialVolumes(Collection<Volume> volumes) {
        // A PathSet could be used to not requery missing paths later in Scanning,
        // but that seems unlikely given the user has to interact with missing folders
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.os.VolumeWatcher.IVolumeHandler#changedVolumes(java.util.Collection, java.util.Collection)
     */
    public void changedVolumes(Collection<Volume> added, Collection<Volume> removed) {
        boolean missingAdded = false;
        for (Volume addedVolume : added) {
            if(volumeAdded(addedVolume)) {
                missingAdded = true;
            }
        }
        for (Volume removedVolume : removed) {
            volumeRemoved(removedVolume);
        }
        if (missingAdded) {
            boolean checkForDeleted = hasScanIntervalBeenReached();
            log.info(LOG_PREFIX + "Missing paths have been added, rescanning - checkForDeleted=" + checkForDeleted);
            // Missing paths have been added.
            // Rescan, checking for deleted files if the scan interval has been reached.
            rescan(checkForDeleted, false);
        }
    }

    /**
     * @param volume
     * @return true if a missing path was added
     */
    private boolean volumeAdded(Volume volume) {
        // Iterates under the set's own lock, as a synchronized set requires for iteration; the
        // result is true if the new root contains any missing path.
        boolean missingAdded = false;
        File root = volume.getRootDir();
        if (missingPaths.size() > 0) {
            Path rootPath = new Path(FileUtility.getSafePath(root), true);
            synchronized (missingPaths) {
                for (Path path : missingPaths) {
                    if (rootPath.contains(path)) {
                        log.info(LOG_PREFIX + "Root added for a missing path=" + path);
                        missingAdded = true;
                    }
                }
            }
        }
        return missingAdded;
    }
    
    /**
     * Only matters while a scan is running: selected paths under the removed root are added to
     * missingPaths, which keeps checkForDeletes set after that pass.
     */
    private void volumeRemoved(Volume volume) {
        File root = volume.getRootDir();
        if (isScanInProgress()) {
            Path rootPath = new Path(FileUtility.getSafePath(root), true);
            Collection<Path> paths = rules.getAllSelectedPaths();
            for (Path path : paths) {
                if (rootPath.contains(path)) {
                    log.info(LOG_PREFIX + "Root removed for a backup path=" + path);
                    missingPaths.add(path);
                }
            }
        }
    }

    /**
     * listFiles returns null for an unreadable or vanished directory, which is treated like an
     * empty one. Each child is checked with this directory's id as its parent, so recursion depth
     * follows directory depth.
     */
    private void addChildFiles(Context ctx, FileStat fileStat, FileId fileId) throws StoppedException, IOException {
        /**
         * List the children with java.io.File and pass along the parent file id.
         */
        final File[] files = fileStat.getFile().listFiles();
        if (files != null && files.length > 0) {
            if (finer()) {
                log.finer(LOG_PREFIX + "..adding directory " + fileStat.getSafePath() + ", #files=" + files.length);
            }
            for (File child : files) {
                FileStat childFileStat = FileStat.getFileStat(child);
                checkFiles(ctx, childFileStat, fileId, false);
            }
        }
    }

    /**
     * An IOException while clearing is logged and the scan continues.
     */
    private void clearGlobalFileTodos() throws StoppedException {
        checkStopped(true/* scan */);
        synchronized (ftsMonitor) { // for backup file check and client UI stats check
            try {
                log.fine(msg("Clearing global file todo set."));
                fileTodoSet.clear();
            } catch (IOException e) {
                String msg = msg("Exception clearing global file todo set! " + e);
                log.log(Level.WARNING, msg, new DebugException(msg, e));
            }
        }
    }

    private void clearTargetFileTodos() throws StoppedException {
        checkStopped(true/* scan */);
        BackupTarget[] targets = getTargets();
        for (BackupTarget target : targets) {
            target.clearFileTodos();
        }
    }

    /**
     * Go through the fmf of every target checking for previous backed-up files that have been deleted on source.
     */
    private void checkAllForDeleted() throws StoppedException {
        log.fine(msg("Checking all backup targets for deleted files."));
        try {
            BackupTarget[] targets = getTargets();
            for (BackupTarget target : targets) {
                checkForDeleted(target);
            }
        } catch (ControlException e) {
            if (e instanceof StoppedException) {
                throw (StoppedException) e;
            }
        }
    }

    /**
     * Go through the target's fmf checking for files that have been deleted on source. If a file was backed up and its
     * version hasn't been deleted, then add the file as deleted.
     */
    private void checkForDeleted(BackupTarget target) throws ControlException {
        Manifest manifest = target.getManifestMgr().openManifest();
        if (manifest != null) {
            try {
                log.fine(msg("Start looking for deleted files in FMF. target=" + target));
                Stopwatch st = new Stopwatch();
                int numDeleted = 0;
                int numRemoved = 0;
                Blowfish128 cipher128 = backupManager.getCipher128();
                // Go through all file ids looking for versions to backup for the target
                FileManifest fm = manifest.getFileManifest();
                IOIterator<FileId> iter = fm.fileIdIterator();
                while (iter.hasNext()) {
                    FileId fileId = iter.next();
                    // A stop here propagates out through the ControlException catch, while the
                    // manifest is still closed in finally.
                    checkStopped(true/* scan */);
                    throttlerInstance.throttle();
                    // Skip files that we know exist
                    boolean exists;
                    synchronized (ftsMonitor) { // for backup file check and client UI stats check
                        FileTodoIndex index = fileTodoSet.getFileTodoIndex(fileId);
                        exists = (index != null);
                    }
                    if (!exists) {
                        SecureFileVersion entry = fm.getSecureBackupFileVersion(fileId);
                        if (entry != null && !entry.getVersion().isDeleted()) {
                            try {
                                BackupFile backupFile = entry.getBackupFile().toBackupFile(cipher128);
                                // Don't check for delete if we're not in the backup list or under a root
                                Path path = backupFile.getPath();
                                boolean selected = rules.isWithinPathSet(path);
                                if (selected) {
                                    boolean hasRoot = roots.hasRoot(path);
                                    if (hasRoot) {
                                        boolean excluded = rules.isExcluded(path);
                                        if (excluded) {
                                            // If the new exclude patterns are in effect, remove this from the FMF
                                            // instead of backing up a deleted transaction version
                                            target.getBackupQueue().addRemovedFileTodoIndex(backupFile);
                                            numRemoved++;
                                            continue;
                                        }
                                        // A resource file whose parent file is still present is
                                        // left alone, since the parent is being backed up.
                                        if (backupFile.isResourceFile()) {
                                            // Get the parent file and check to see if it is being backed up
                                            FileId parentFileId = backupFile.getParentFileId();
                                            boolean parentExists;
                                            synchronized (ftsMonitor) { // for backup file check and client UI stats check
                                                parentExists = fileTodoSet.getFileTodoIndex(parentFileId) != null;
                                            }
                                            if (parentExists) {
                                                // Parent is being backed up, so skip this resource fork
                                                continue;
                                            }
                                        }
                                        // Assume that this is now a deleted file.
                                        if (target.getBackupQueue().addDeletedFileTodoIndex(backupFile, entry.getVersion())) {
                                            numDeleted++;
                                        }
                                    }
                                } else { // path is not within the path set
                                    // Remove legacy file ids that no longer match the file id of their path
                                    if (backupFile.getFileId().equals(FileId.getFileId(path.getSafePath()))) {
                                        // The path set and file id match so this is backed up correctly
                                        continue;
                                    }
                                    // Make sure that the parent path is at least under a root
                                    if (roots.hasRoot(path)) {
                                        log.info(LOG_PREFIX + "Removing old legacy parent of path set file! " + backupFile);
                                        if (target.getBackupQueue().addDeletedFileTodoIndex(backupFile, entry.getVersion())) {
                                            numDeleted++;
                                        }
                                    }
                                }
                            } catch (CryptoException e) {
                                log.log(Level.WARNING, msg("CryptoException looking for deleted files in FMF - entry=" + entry + ", target=" + target + ", " + e), e);
                            }
                        }
                    }
                }
                log.fine(msg("Done looking for deleted files in FMF - numDeleted=" + numDeleted + ", numRemoved=" + numRemoved + ", time(ms)=" + st.stop() + ", target=" + target));
            } catch (ControlException e) {
                throw e;
            } catch (IOException e) {
                log.log(Level.WARNING, msg("IOException looking for deleted files in FMF - target=" + target + ", " + e), e);
            } finally {
                // The manifest is closed on every exit from the try, including a stop.
                target.getManifestMgr().closeManifest(manifest);
            }
        } else {
            log.info(msg("Failed to open Manifest during check for deleted...skipping"));
        }
    }

    /**
     * The flag is set before any queue is notified, so targets added during the notifications see
     * scanning in setScanStatsInTarget.
     */
    private void scanStarted() throws IOException {
        scanInProgress = true;
        BackupTarget[] targets = getTargets();
        for (BackupTarget target : targets) {
            target.getBackupQueue().scanStarted();
        }
        backupManager.wakeupSelector(WakeupCode.ScanStarted); // send notification though
    }

    private void scanStopped(boolean completed) {
        try {
            commitGlobalTodos();
            // notify backup queues that scanning is done
            int numFiles = stats.getTotalFiles();
            long numBytes = stats.getTotalSize();
            BackupTarget[] targets = getTargets();
            for (BackupTarget target : targets) {
                target.getBackupQueue().scanDone(numFiles, numBytes);
            }
            backupManager.sendEvent(new ScanStoppedEvent(completed, stats));
            wakeupScanWorkerWaiters();
        } finally {
            scanInProgress = false;
            backupManager.wakeupSelector(WakeupCode.ScanStopped); // send notification though
        }
        sendStatsChanged();
    }

    /**
     * Notify all targets that a watcher file check has started.
     */
    private void fileCheckStarted() {
        fileCheckInProgress = true;
        BackupTarget[] targets = getTargets();
        for (BackupTarget target : targets) {
            target.getBackupQueue().fileCheckStarted();
            backupManager.sendEvent(new BackupStatsChangedEvent(target));
        }
    }

    /**
     * The flag is cleared and the selector woken in finally, whatever the targets' queues throw.
     */
    private void fileCheckDone() {
        try {
            BackupTarget[] targets = getTargets();
            for (BackupTarget target : targets) {
                target.getBackupQueue().fileCheckDone();
            }
            sendStatsChanged();
        } finally {
            fileCheckInProgress = false;
            backupManager.wakeupSelector(WakeupCode.FileCheckDone); // send notification though
        }
    }

    private BackupFile addFileToAll(Context ctx, FileStat fileStat, FileId fileId, FileId parentFileId, boolean topLevel) throws IOException {
        if (log.isLoggable(Level.FINEST)) {
            log.finest(LOG_PREFIX + "Adding file to all - fileId=" + fileId + ", " + fileStat);
        }
        BackupFile backupFile = new BackupFile(fileId, parentFileId, fileStat);
        synchronized (ftsMonitor) { // for backup file check and client UI stats check
            // Maintain a global todo list to work around modifications and updating
            // the todo list within the backup targets.
            boolean newFile = true;
            FileTodoIndex fileTodoIndex = FileTodoIndex.newIndex(backupFile, true /*isInProgress*/, fileStat.length(), fileStat.lastModified());
            FileTodoIndex existing = fileTodoSet.addFileTodoIndex(fileTodoIndex);
            // If file is in the same run, we only need to "condense" it
            // in the all files stats and then just replace the entry with
            // the new file
            if (existing != null) { // file already exists...stats being condensed
                if (fileTodoIndex != existing) { // unless we create a new instance (meaning the entry wasn't rewritten)...add it new
                    stats.decrementStats(backupFile, existing.getSourceLength());
                    stats.incrementStats(fileStat, ctx.scan);
                }
            } else { // new file...stats being added
                stats.incrementStats(fileStat, ctx.scan);
            }
        }
        BackupTarget[] targets = getTargets();
        if (targets.length > 0) {
            for (BackupTarget target : targets) {
                target.getBackupQueue().addFile(backupFile, fileStat, topLevel);
            }
        }
        return backupFile;
    }

    /**
     * A cleared tree queues an error rescan; other IO errors are logged and the scan goes on to
     * caching and the delete check.
     */
    private void commitGlobalTodos() {
        try {
            synchronized (ftsMonitor) { // for backup file check and client UI stats check
                fileTodoSet.commit();
            }
        } catch (BplusTreeCleared e) {
            DebugException d = new DebugException(msg("BplusTreeCleared committing global file todos...rescan!" + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
            errorRescan();
        } catch (IOException e) { // but continue caching, deleted file checking, etc
            String msg = msg("Exception committing global file todos! " + e);
            log.log(Level.WARNING, msg, new DebugException(msg, e));
        }
    }

    /**
     * Each target queue receives the deleted tree for the id of the path that no longer exists.
     */
    private void addDeletedTreeToAll(FileId fileId) throws Exception {
        BackupTarget[] targets = getTargets();
        if (targets.length > 0) {
            for (BackupTarget target : targets) {
                target.getBackupQueue().addDeletedTree(fileId);
            }
        }
    }

    /**
     * Returns the current array; since writers replace the array rather than change it, the
     * caller's copy stays stable after the lock is released.
     */
    private BackupTarget[] getTargets() {
        synchronized (targetsMonitor) {
            return targets;
        }
    }

    /**
     * Add a target to the backup paths manager.
     */
    public boolean addExistingTarget(BackupTarget target) {
        synchronized (targetsMonitor) {
            setScanStatsInTarget(target);
            for (BackupTarget existing : targets) {
                if (existing.getTargetId() == target.getTargetId()) {
                    return false;
                }
            }
            ArrayList<BackupTarget> list = new ArrayList<BackupTarget>(Arrays.asList(targets));
            list.add(target);
            targets = list.toArray(new BackupTarget[list.size()]);
            return true;
        }
    }

    public void addNewTarget(BackupTarget target) {
        if (log.isLoggable(Level.FINE)) {
            log.fine(LOG_PREFIX + "Adding new target to backup paths manager - target=" + target);
        }
        // Make sure we are in sync with opening/closing of FTS and adding targets so we don't miss anything
        try {
            synchronized (targetsMonitor) {
                boolean added = addExistingTarget(target);
                if (added) {
                    setScanStatsInTarget(target);
                    synchronized (ftsMonitor) {
                        target.copyFileTodoSet(fileTodoSet);
                    }
                }
            }
        } catch (IOException e) {
            String msg = msg("Exception copying global file todo set...rescan " + e);
            log.log(Level.WARNING, msg, new DebugException(msg, e));
            errorRescan();
        }
    }

    /**
     * Gives a target the current scanning flag and file and byte totals so its stats agree with
     * the scanner when it joins.
     */
    public void setScanStatsInTarget(BackupTarget target) {
        boolean scanning = isScanInProgress();
        int numFiles = stats.getTotalFiles();
        long numBytes = stats.getTotalSize();
        log.info(LOG_PREFIX + "Setting scan stats in target=" + target.getIdPair() + ", scanning=" + scanning + ", numFiles=" + numFiles + ", numBytes=" + numBytes + ", stats=" + stats);
        target.getStats().setScanning(scanning);
        target.getStats().setNumFilesScanned(numFiles);
        target.getStats().setNumBytesScanned(numBytes);
    }

    /**
     * Removes the first target with a matching id; the array is replaced only when one was found.
     */
    public void removeTarget(BackupTarget target) {
        synchronized (targetsMonitor) {
            boolean removed = false;
            ArrayList<BackupTarget> list = new ArrayList<BackupTarget>(Arrays.asList(targets));
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                BackupTarget existing = (BackupTarget) iterator.next();
                if (existing.getTargetId() == target.getTargetId()) {
                    iterator.remove();
                    removed = true;
                    break;
                }
            }
            if (removed) {
                targets = list.toArray(new BackupTarget[list.size()]);
            }
        }
    }

    public void clearTargets() {
        synchronized (targetsMonitor) {
            this.targets = new BackupTarget[0];
        }
    }

    public void updateScanInterval() {
    }

    public void handleEvent(BackupPathsConfig.Events.PathSetModifiedEvent event) {
        backupPathsChanged();
    }

    public void handleEvent(BackupPathsConfig.Events.UserExcludesModifiedEvent event) {
        backupPathsChanged();
    }

    public void handleEvent(BackupPathsConfig.Events.VisibleSystemExcludesModifiedEvent event) {
        backupPathsChanged();
    }

    public void handleEvent(BackupPathsConfig.Events.SystemExcludesModifiedEvent event) {
        backupPathsChanged();
    }

    public void handleEvent(BackupPathsConfig.Events.ManualFileWatchPatternsModifiedEvent event) {
        backupPathsChanged();
    }

    /**
     * Setting 1 rather than 0 keeps shouldScanNow from forcing a scan while making the interval
     * check see a very old scan. An hourly interval scans on the next pass since now minus 1
     * exceeds it; a daily one scans at the next scheduled time of day.
     */
    public void handleEvent(BackupConfig.Events.ScanModifiedEvent event) {
        long lastCompletedScanDate = stats.getLastCompletedScanDate();
        if (lastCompletedScanDate > 0) {
            log.info(msg("ScanModifiedEvent: Resetting last completed scan date."));
            stats.setLastCompletedScanDate(1); // any lastCompleted value but 0
            stats.save();
        }
        // These values will be loaded later, but just check right now
        scanWorker.wakeup();
    }

    public void handleEvent(BackupConfig.Events.WatcherNoActivityIntervalModifiedEvent event) {
        updateChangedFileDelay();
    }

    /**
     * Watches are started or stopped at once, and the worker is woken so shouldScanNow can react
     * to the new setting.
     */
    public void handleEvent(BackupConfig.Events.WatchFilesModifiedEvent event) {
        updateWatchFiles();
        scanWorker.wakeup();
    }

    /**
     * Scanner worker. Make sure one doesn't already exist when starting a new one.
     */
    private class ScanWorker extends AWorker {

        public ScanWorker() {
            super("ScanWrkr");
        }

        /**
         * A full scan can only run if either:
         * 
         * 1. We have not successfully completed a scan before
         * 2. We have not successfully completed a scan in the particular interval of time all values are configurable by the user
         * 
         * COMPARE TO shouldScanNow
         */
        @Override
        protected void doWork() {
            if (!super.isRunning()) {
                return;
            }
            boolean intervalReached = false;
            boolean shouldScan = shouldScanNow();
            if (!shouldScan) {
                intervalReached = hasScanIntervalBeenReached();
                shouldScan = intervalReached;
            }
            if (shouldScan && super.isRunning()) {
                // A pass triggered only by the interval also checks for deletes; one triggered by
                // shouldScanNow keeps whatever delete setting the stats already hold.
                if (!stats.isCheckForDeletes() && intervalReached) {
                    stats.setCheckForDeletes(true);
                    stats.save();
                }
                runFullScan();
            }
        }

        /**
         * Overridden to also start the scheduled file queue if it is not running...if we have started without permission, we want to make sure it starts as soon as we get permission
         */
        @Override
        protected void delay() throws InterruptedException {
            super.delay();
            if (super.isRunning()) {
                boolean ok = isOkToRun();
                if (ok) {
                    startScheduledFileQueue();
                    ThreadUtils.wait(this, ERROR_RESCAN_DELAY /* wake up periodically */);
                } else {
                    log.info(msg("No longer OK to run, stopping..."));
                    BackupPathsManager.this.stop();
                }
            }
        }

        /**
         * OutOfMemoryError is reported as an event for the targets' manifests, other throwables
         * are logged, and every throwable returns true.
         */
        @Override
        protected boolean handleException(Throwable e) {
            if (e instanceof OutOfMemoryError) { // keep going...send event
                backupManager.sendEvent(new OutOfMemoryEvent(BackupPathsManager.this, (OutOfMemoryError) e, "OutOfMemoryError running full scan...closing all target manifests!"));
            } else { // keep going...log
                String msg = msg("Exception running full scan...continuing " + e);
                log.log(Level.WARNING, msg, new DebugException(msg, e));
            }
            return true;
        }

        /**
         * Wakes any waitUntilStopped caller as soon as the worker finishes.
         */
        @Override
        public void finish() throws Exception {
            super.finish();
            wakeupScanWorkerWaiters();
        }
    };

    /**
     * A scan should run now if either:
     * 
     * 1. We never completed a scan before
     * 2. There are no paths loaded in the paths listener when they should be
     * 
     * COMPARE TO hasIntervalBeenReached
     */
    private boolean shouldScanNow() {
        final long lastCompletedScanDate = stats.getLastCompletedScanDate();
        if (lastCompletedScanDate == 0) {
            log.info(msg("shouldScanNow: Scan now because there is no last completed scan date."));
            return true;
        }
        // May not be loaded in synch with the backup sets
        if (pathsListener != null && getConfig().watchFiles.getValue() && !rules.isEmpty() && !pathsListener.hasBackupPaths()) {
            log.info(msg("shouldScanNow: PATHS LISTENER: Scan now because the paths listener does not have paths loaded."));
            return true;
        }
        return false;
    }

    /**
     * Intervals under 24 hours compare elapsed time; longer ones need now within 2 minutes after
     * today's scan time. Example: daily interval, scan time 2:00, now 2:01, last completion
     * yesterday 2:40; diff 60000 is in the window and yesterday's 2:00 is 86400000 ms before
     * today's, so it returns true. At 2:03 the diff is 180000 and it returns false.
     */
    private boolean hasScanIntervalBeenReached() {
        try {
            final long lastCompletedScanDate = stats.getLastCompletedScanDate();
            final long now = System.currentTimeMillis();
            Date lastCompleted = new Date(lastCompletedScanDate);
            final long scanInterval = getConfig().scanInterval.getValue();
            if (scanInterval < 86400000L) { // minutely/hourly schedule
                if (now - lastCompletedScanDate > scanInterval) {
                    log.info(msg("hasIntervalBeenReached: MINUTELY/HOURLY: Scan now because scan interval has been reached - " + "scanInterval=" + scanInterval + ", now=" + new Date(now) + ", lastCompleted=" + lastCompleted));
                    return true;
                }
            } else { // daily schedule
                final String timeOfDay = getConfig().scanTime.getValue();
                final Date scanDate = Time.getTodayAtTimeOfDay(timeOfDay);
                final long diff = now - scanDate.getTime();
                final long window = 120000L;
                // now has to be within 2 minutes of the scanDate
                if (diff >= 0 && diff <= window) {
                    // now has to be more than 2 minutes since the last completion
                    if (now - lastCompletedScanDate > window) {
                        Date lastTOD = Time.getDateAtTimeOfDay(timeOfDay, lastCompleted);
                        if (scanDate.getTime() - lastTOD.getTime() >= scanInterval) {
                            log.info(msg("hasIntervalBeenReached: DAILY: Scan now because scan interval has been reached - scanDate=" + scanDate + ", lastTOD=" + lastTOD + ", scanInterval=" + scanInterval + " (" + Formatter.getElapsedTimeString(scanInterval)
                                    + ")" + ", now=" + new Date(now) + ", lastCompleted=" + lastCompleted));
                            return true;
                        }
                    }
                }
            }
        } catch (ParseException e) {
            String msg = msg("hasIntervalBeenReached: Exception getting scan interval " + e);
            log.log(Level.WARNING, msg, new DebugException(msg, e));
        }
        return false;
    }

    /**
     * notifyAll on this instance matches the wait(500) in waitUntilStopped.
     */
    private synchronized void wakeupScanWorkerWaiters() {
        notifyAll();
    }

    private static boolean finer() {
        return log.isLoggable(Level.FINER);
    }

    private static final boolean isMac() {
        return SystemProperties.isOs(Os.Macintosh);
    }

    /**
     * Thrown by checkStopped to unwind the recursive walk; caught in runFullScan,
     * handleScheduledFileActions and rethrown by checkAllForDeleted.
     */
    private class StoppedException extends ControlException {

        private static final long serialVersionUID = 2300665845222605206L;

        public StoppedException() {
        }

    }

    public void log() {
        log.config("BackupPathsManager.this=" + this);
        log.config("BackupPathsManager.scheduledFileQueue=" + scheduledFileQueue);
        synchronized (targetsMonitor) {
            for (BackupTarget target : targets) {
                log.config("BackupPathsManager.targetId=" + target.getTargetId());
            }
        }
    }

    /**
     * Used by msg() for every log line; reads the flags without a lock.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("BackupPathsManager[ ");
        buffer.append("scannerRunning = ").append(scannerRunning);
        buffer.append(", scanInProgress = ").append(scanInProgress);
        buffer.append(", fileCheckInProgress = ").append(fileCheckInProgress);
        buffer.append(", fileQueueRunning = ").append(fileQueueRunning);
        buffer.append(", rules=").append(rules);
        if (manualFileWatchPatterns != null) {
            buffer.append(", manualFileWatchPatterns=").append(manualFileWatchPatterns);
        }
        buffer.append(", errorRescan=").append(errorRescan);
        buffer.append(", stats=").append(stats);
        buffer.append(", roots=").append(roots);
        buffer.append(" ]");
        return buffer.toString();
    }

    /**
     * One per pass: scan is true for full scans and false for watcher batches, which decides
     * delete handling and watch registration, while followVolumes carries over to later paths in
     * the same pass.
     */
    private class Context {
        boolean scan;
        boolean followVolumes; // only on mac if /Volumes is at the head of the path

        public Context(boolean scan) {
            super();
            this.scan = scan;
        }
    }

    /**
     * Empty objects used only as locks: this one guards every use of fileTodoSet after
     * construction, and the next guards changes to targets.
     */
    private class FileTodoSetMonitor {
    }

    private class BackupTargetsMonitor {
    }

    /**
     * Queued by errorRescan; performWork runs the plain rescan, which checks no deletes and does
     * not bypass the schedule.
     */
    public class RescanWork extends ABackupWork {
        public RescanWork() {
            super(null);
        }

        @Override
        public int getPriority() {
            return Integer.MAX_VALUE;
        }

        @Override
        public void performWork() {
            rescan();
        }
    }

    /**
     * Every message gets the prefix at the front and the manager's state appended after a
     * semicolon.
     */
    private String msg(String msg) {
        return LOG_PREFIX + msg + "; " + this;
    }
}
