package com.ixlatra.service.backup;

import com.ixlatra.common.util.DailyEvent;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;

import java.text.ParseException;
import java.util.logging.Logger;

/**
 * When backups may run: always or within a daily run window, not while the system is paused (for
 * a time, "pause.system") and not while the system is busy (the user is active and backups are not
 * to run meanwhile). Each check, once a minute and on every change, enables or disables backup on
 * the backup controller accordingly; a pause whose time is up ends by itself. The controller itself
 * (restores, connections) is started by start().
 */
public class BackupSchedule implements ISystemCheck {

    private static final Logger log = Logger.getLogger(BackupSchedule.class.getName());

    private static final long DELAY = 60000L; // 1 minute

    private final BackupController backup;

    private boolean started;

    /** Null: always. */
    private DailyEvent window;

    private String windowText = "always";

    /** When the system pause ends; 0 when not paused. */
    private long resumeSystemTime;

    private boolean systemBusy;

    public BackupSchedule(BackupController backup) {
        this.backup = backup;
    }

    /**
     * Starts the backup controller and the schedule.
     *
     * @param runImmediately true to apply the schedule at once
     */
    public void start(boolean runImmediately) {
        synchronized (this) {
            started = true;
        }
        backup.start();
        if (runImmediately) {
            performCheck();
        }
    }

    public long getDelay() {
        return DELAY;
    }

    /**
     * Enables backup when the schedule allows it now, disables it otherwise.
     */
    public boolean performCheck() {
        final boolean run;
        synchronized (this) {
            if (resumeSystemTime > 0 && Time.getNowInMillis() >= resumeSystemTime) {
                log.info("System pause is over.");
                resumeSystemTime = 0;
            }
            run = isRunning() && !systemBusy;
        }
        backup.enableBackup(run, BackupNotReadyCode.DISABLED);
        return true;
    }

    /**
     * @return true when started, in the run window and not paused
     */
    public synchronized boolean isRunning() {
        return started && !isSystemPaused() && (window == null || window.within());
    }

    public synchronized void setScheduleAlways(boolean runImmediately) {
        window = null;
        windowText = "always";
        log.info("Backup schedule: " + windowText);
        if (runImmediately) {
            performCheck();
        }
    }

    /**
     * @param start the start of the daily run window, "HH:mm"
     * @param end its end, "HH:mm"
     */
    public void setSchedule(String start, String end, boolean runImmediately) throws ParseException {
        final DailyEvent w = new DailyEvent(start, end);
        synchronized (this) {
            window = w;
            windowText = start + "-" + end;
            log.info("Backup schedule: " + windowText);
        }
        if (runImmediately) {
            performCheck();
        }
    }

    /**
     * Pauses backups for a while.
     *
     * @param userRequested true when the user asked (it goes in the history)
     */
    public void pauseSystem(long durationInMillis, boolean userRequested) {
        synchronized (this) {
            resumeSystemTime = Time.getNowInMillis() + durationInMillis;
        }
        log.info("System PAUSED for " + Time.getElapsedTimeString(durationInMillis) + ", until " + Time.getTimeString(resumeSystemTime));
        if (userRequested) {
            HistoryLogger.info("BackupSchedule.systemPaused", Long.valueOf(durationInMillis / 60000L));
        }
        performCheck();
    }

    /**
     * Ends a pause.
     *
     * @param userRequested true when the user asked (it goes in the history)
     */
    public void resumeSystem(boolean userRequested) {
        synchronized (this) {
            resumeSystemTime = 0;
        }
        log.info("System RESUMED");
        if (userRequested) {
            HistoryLogger.info("BackupSchedule.systemResumed");
        }
        performCheck();
    }

    public synchronized boolean isSystemPaused() {
        return resumeSystemTime > Time.getNowInMillis();
    }

    /**
     * @return when the pause ends, 0 when not paused
     */
    public synchronized long getResumeSystemTime() {
        return isSystemPaused() ? resumeSystemTime : 0L;
    }

    public synchronized boolean isSystemBusy() {
        return systemBusy;
    }

    public void setSystemBusy(boolean busy) {
        synchronized (this) {
            if (systemBusy == busy) {
                return;
            }
            systemBusy = busy;
        }
        log.info("System " + (busy ? "BUSY" : "NOT busy"));
        performCheck();
    }

    public synchronized void log() {
        log.config(toString());
    }

    @Override
    public synchronized String toString() {
        return "BackupSchedule[started=" + started + ", window=" + windowText + ", running=" + isRunning() + ", systemBusy=" + systemBusy
                + ", resumeSystemTime=" + (isSystemPaused() ? Time.getTimeString(resumeSystemTime) : "none") + "]";
    }
}
