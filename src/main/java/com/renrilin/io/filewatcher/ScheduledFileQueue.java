package com.renrilin.io.filewatcher;

import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.IPatternList;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the files a driver reported changed until their changes settle: a file is handed to the
 * listener once the scheduled delay has passed since it was reported (with delayCheck, since it
 * was last reported). Retries wait their own delay. Files watched by hand (for changes the OS does
 * not report) are compared with their last length and modification time every manual check
 * interval.
 */
public class ScheduledFileQueue {

    private static final Logger log = Logger.getLogger(ScheduledFileQueue.class.getName());

    /** The longest the worker sleeps without being woken. */
    private static final long MAX_WAIT = 60000;

    private final IScheduledFileQueueListener listener;

    private final FileWatcher fileWatcher = new FileWatcher(this);

    private volatile IFileWatcherDriver driver;

    private volatile boolean delayCheck;

    private volatile long scheduledDelay;

    private volatile long manualCheckInterval;

    /** Each file with when it is due and its length when reported. */
    private final Map<File, Scheduled> scheduled = new LinkedHashMap<File, Scheduled>();

    /** Each file watched by hand with {lastModified, length}. */
    private final Map<File, long[]> manualFiles = new HashMap<File, long[]>();

    private long lastManualCheck;

    private final Set<File> watched = new LinkedHashSet<File>();

    private volatile boolean flushing;

    /** A flush was asked for that the worker has not yet taken up. */
    private volatile boolean flushRequested;

    /** The counts changed since the listener last heard them. */
    private volatile boolean changed;

    private final ScheduleWorker worker = new ScheduleWorker();

    public ScheduledFileQueue(IScheduledFileQueueListener listener) {
        this.listener = listener;
    }

    public void setManualFileChangeCheckInterval(long interval) {
        this.manualCheckInterval = interval;
    }

    /** How long a reported file waits before it is checked, in ms. */
    public void setScheduledDelay(long delay) {
        this.scheduledDelay = delay;
        wakeup();
    }

    public boolean isScheduleRunning() {
        return worker.isRunning();
    }

    public void startSchedule() {
        worker.start();
    }

    /**
     * Stops the schedule and the driver; what is scheduled stays for the next start.
     */
    public void stop() {
        worker.stop();
        IFileWatcherDriver d = driver;
        if (d != null) {
            d.stop();
        }
        synchronized (watched) {
            watched.clear();
        }
        synchronized (manualFiles) {
            manualFiles.clear();
        }
        flushRequested = false;
        flushing = false;
    }

    public void setPathSelectionRules(PathSelectionRules rules) {
        fileWatcher.setPathSelectionRules(rules);
    }

    /**
     * @param driver the OS's driver, or null when there is none (nothing is watched then)
     * @param delayCheck true to wait for a file to be quiet: each report delays its check again
     */
    public void setFileWatcherDriver(IFileWatcherDriver driver, boolean delayCheck) {
        this.driver = driver;
        this.delayCheck = delayCheck;
        if (driver != null) {
            driver.setFileWatcher(fileWatcher);
        }
    }

    /** Changed files matching the list are not reported. */
    public void setIgnoreList(IPatternList ignoreList) {
        fileWatcher.setIgnoreList(ignoreList);
    }

    /** Watches the folder and everything below it (nothing without a driver). */
    public void startWatching(File file) throws Exception {
        IFileWatcherDriver d = driver;
        if (d != null) {
            d.startWatching(file, true);
            synchronized (watched) {
                watched.add(file);
            }
        }
    }

    /** Checks the file for changes every manual check interval. */
    public void startManualWatching(File file) {
        synchronized (manualFiles) {
            manualFiles.put(file, new long[] { file.lastModified(), file.length() });
        }
        wakeup();
    }

    public void stopWatchingAll() {
        List<File> files;
        synchronized (watched) {
            files = new ArrayList<File>(watched);
            watched.clear();
        }
        IFileWatcherDriver d = driver;
        if (d != null) {
            d.stopWatchingAll(files);
        }
        synchronized (manualFiles) {
            manualFiles.clear();
        }
    }

    /** Checks the file again once the delay (ms) has passed. */
    public void addRetry(File file, long delay) {
        schedule(file, System.currentTimeMillis() + delay, true);
    }

    /** A driver reported the file (through the FileWatcher). */
    void schedule(File file) {
        schedule(file, System.currentTimeMillis() + scheduledDelay, delayCheck);
    }

    private void schedule(File file, long due, boolean delayAgain) {
        boolean added;
        synchronized (scheduled) {
            Scheduled s = scheduled.get(file);
            added = s == null;
            if (added) {
                scheduled.put(file, new Scheduled(due, file.length()));
            } else if (delayAgain) {
                s.due = due;
                s.length = file.length();
            }
        }
        if (added) {
            changed = true;
            wakeup();
        }
    }

    /** Hands every scheduled file to the listener now; isFlushing says when it is done. */
    public void flushScheduledFiles() {
        if (!worker.isRunning()) {
            return;
        }
        flushRequested = true;
        flushing = true;
        IFileWatcherDriver d = driver;
        if (d != null) {
            d.wakeup();
        }
        wakeup();
    }

    public boolean isFlushing() {
        return flushing;
    }

    public ScheduledFileStats getStats() {
        synchronized (scheduled) {
            long bytes = 0;
            long next = 0;
            for (Scheduled s : scheduled.values()) {
                bytes += s.length;
                next = next == 0 ? s.due : Math.min(next, s.due);
            }
            return new ScheduledFileStats(scheduled.size(), bytes, next);
        }
    }

    void wakeup() {
        worker.wakeup();
    }

    private List<ScheduledFileAction> takeDueFiles(boolean all) {
        List<ScheduledFileAction> due = new ArrayList<ScheduledFileAction>();
        long now = System.currentTimeMillis();
        synchronized (scheduled) {
            Iterator<Map.Entry<File, Scheduled>> it = scheduled.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<File, Scheduled> entry = it.next();
                if (all || entry.getValue().due <= now) {
                    due.add(new ScheduledFileAction(entry.getKey()));
                    it.remove();
                }
            }
        }
        if (!due.isEmpty()) {
            changed = true;
        }
        return due;
    }

    private void checkManualFiles() {
        long interval = manualCheckInterval;
        long now = System.currentTimeMillis();
        if (interval <= 0 || now - lastManualCheck < interval) {
            return;
        }
        lastManualCheck = now;
        List<File> modified = new ArrayList<File>();
        synchronized (manualFiles) {
            for (Map.Entry<File, long[]> entry : manualFiles.entrySet()) {
                File file = entry.getKey();
                long[] last = entry.getValue();
                long lastModified = file.lastModified();
                long length = file.length();
                if (last[0] != lastModified || last[1] != length) {
                    last[0] = lastModified;
                    last[1] = length;
                    modified.add(file);
                }
            }
        }
        for (File file : modified) {
            schedule(file);
        }
    }

    /** @return ms until the next file is due or the next manual check, at most MAX_WAIT */
    private long getWaitTime() {
        long now = System.currentTimeMillis();
        long next = now + MAX_WAIT;
        synchronized (scheduled) {
            for (Scheduled s : scheduled.values()) {
                next = Math.min(next, s.due);
            }
        }
        synchronized (manualFiles) {
            if (!manualFiles.isEmpty() && manualCheckInterval > 0) {
                next = Math.min(next, lastManualCheck + manualCheckInterval);
            }
        }
        return next - now;
    }

    @Override
    public String toString() {
        int numWatched;
        synchronized (watched) {
            numWatched = watched.size();
        }
        int numManual;
        synchronized (manualFiles) {
            numManual = manualFiles.size();
        }
        return "ScheduledFileQueue[running=" + worker.isRunning() + ", driver=" + driver + ", delayCheck=" + delayCheck + ", scheduledDelay="
                + scheduledDelay + ", manualCheckInterval=" + manualCheckInterval + ", #watched=" + numWatched + ", #manual=" + numManual + ", "
                + getStats() + ", flushing=" + flushing + "]";
    }

    private static class Scheduled {
        long due;
        long length;

        Scheduled(long due, long length) {
            this.due = due;
            this.length = length;
        }
    }

    /**
     * The files waiting in the queue and their bytes.
     */
    public static class ScheduledFileStats implements Serializable {

        private static final long serialVersionUID = 1L;

        private final int numScheduledFiles;

        private final long numScheduledBytes;

        private final long nextScheduledTime;

        public ScheduledFileStats(int numScheduledFiles, long numScheduledBytes, long nextScheduledTime) {
            this.numScheduledFiles = numScheduledFiles;
            this.numScheduledBytes = numScheduledBytes;
            this.nextScheduledTime = nextScheduledTime;
        }

        public int getNumScheduledFiles() {
            return numScheduledFiles;
        }

        public long getNumScheduledBytes() {
            return numScheduledBytes;
        }

        /** @return when the first scheduled file is due to be checked (ms since 1970), 0 if none is */
        public long getNextScheduledTime() {
            return nextScheduledTime;
        }

        @Override
        public String toString() {
            return "ScheduledFileStats[numScheduledFiles=" + numScheduledFiles + ", numScheduledBytes=" + numScheduledBytes
                    + ", nextScheduledTime=" + nextScheduledTime + "]";
        }
    }

    private class ScheduleWorker extends AWorker {

        private boolean woken;

        ScheduleWorker() {
            super("SchedFQ");
        }

        @Override
        public synchronized void wakeup() {
            woken = true;
            super.wakeup();
        }

        @Override
        protected void doWork() {
            checkManualFiles();
            boolean flush = flushRequested;
            flushRequested = false;
            List<ScheduledFileAction> due = takeDueFiles(flush);
            if (!due.isEmpty()) {
                listener.handleScheduledFileActions(due);
            }
            if (changed) {
                changed = false;
                listener.handleQueueChange(getStats());
            }
            if (flush && !flushRequested) {
                flushing = false;
            }
        }

        @Override
        protected void delay() throws InterruptedException {
            super.delay();
            synchronized (this) {
                long wait = getWaitTime();
                if (!woken && wait > 0 && isRunning()) {
                    wait(wait);
                }
                woken = false;
            }
        }

        @Override
        protected boolean handleException(Throwable e) {
            log.log(Level.WARNING, "Exception handling scheduled files - " + e, e);
            return true;
        }
    }
}
