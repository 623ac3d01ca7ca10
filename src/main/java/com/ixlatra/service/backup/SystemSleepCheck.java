package com.ixlatra.service.backup;

import com.ixlatra.service.CPService;
import com.ixlatra.service.peer.PeerController;
import com.renrilin.watcher.ISystemCheck;

import java.util.logging.Logger;

/**
 * Runs every minute and finds the time the computer was asleep: a check that comes much later
 * than its minute means the computer slept in between. The minutes asleep since the last reset
 * (each backup start, stop and completion) are taken off the time since the last backup when the
 * backup status is worked out, so a sleeping computer is not warned about. After a sleep the
 * peers are tried again at once, since their connections did not survive it.
 */
public class SystemSleepCheck implements ISystemCheck {

    private static final Logger log = Logger.getLogger(SystemSleepCheck.class.getName());

    private static final long DELAY = 60000L; // 1 minute

    /**
     * A check this much later than expected counts as a sleep.
     */
    private static final long SLEEP_THRESHOLD = 120000L; // 2 minutes

    private final CPService app;

    private long lastCheck = System.currentTimeMillis();

    private int sleepMinutes;

    public SystemSleepCheck(CPService app) {
        this.app = app;
    }

    public long getDelay() {
        return DELAY;
    }

    public boolean performCheck() {
        final long now = System.currentTimeMillis();
        final long late;
        synchronized (this) {
            late = now - lastCheck - DELAY;
            lastCheck = now;
            if (late > SLEEP_THRESHOLD) {
                sleepMinutes += (int) (late / 60000L);
            }
        }
        if (late > SLEEP_THRESHOLD) {
            log.info("System was ASLEEP for about " + (late / 60000L) + " minute(s), sleepMinutes=" + getSleepMinutes());
            final PeerController pc = app.getPeer();
            if (pc != null) {
                pc.connect();
            }
        }
        return true;
    }

    /**
     * @return the minutes asleep since the last reset
     */
    public synchronized int getSleepMinutes() {
        return sleepMinutes;
    }

    public synchronized void setSleepMinutes(int minutes) {
        sleepMinutes = minutes;
        log.info("sleepMinutes=" + minutes);
    }

    public synchronized void reset() {
        sleepMinutes = 0;
        lastCheck = System.currentTimeMillis();
    }
}
