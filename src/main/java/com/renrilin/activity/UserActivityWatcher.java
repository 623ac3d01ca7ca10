package com.renrilin.activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asks its driver again and again for the user's last activity and tells the listeners when the
 * user goes idle (no activity for the idle delay) and when the user is active again. It starts
 * out active. While idle it looks often, so a returning user is noticed at once; while active it
 * looks less often.
 */
public class UserActivityWatcher implements Runnable {

    private static final Logger log = Logger.getLogger(UserActivityWatcher.class.getName());

    private final IUserActivityDriver driver;

    private final List<IUserActivityListener> listeners = new CopyOnWriteArrayList<IUserActivityListener>();

    private volatile long idleDelayInMillis;

    private long idleCheckInterval;

    private long activeCheckInterval;

    private boolean idle;

    private Thread thread;

    public UserActivityWatcher(IUserActivityDriver driver) {
        this.driver = driver;
    }

    public IUserActivityDriver getDriver() {
        return driver;
    }

    public void addListener(IUserActivityListener listener) {
        listeners.add(listener);
    }

    public void removeListener(IUserActivityListener listener) {
        listeners.remove(listener);
    }

    public void setIdleDelayInMillis(long idleDelayInMillis) {
        this.idleDelayInMillis = idleDelayInMillis;
        log.config("UAW idleDelay=" + idleDelayInMillis + "ms");
        wakeup();
    }

    public synchronized boolean isIdle() {
        return idle;
    }

    /**
     * @param idleDelay milliseconds without activity after which the user is idle
     * @param idleCheckInterval milliseconds between looks while idle
     * @param activeCheckInterval milliseconds between looks while active
     */
    public synchronized void start(long idleDelay, long idleCheckInterval, long activeCheckInterval) {
        this.idleDelayInMillis = idleDelay;
        this.idleCheckInterval = idleCheckInterval;
        this.activeCheckInterval = activeCheckInterval;
        this.idle = false;
        if (thread == null) {
            thread = new Thread(this, "UserActivityWatcher");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public synchronized void stop() {
        final Thread t = thread;
        thread = null;
        if (t != null) {
            t.interrupt();
        }
    }

    private synchronized void wakeup() {
        notifyAll();
    }

    public void run() {
        try {
            while (true) {
                synchronized (this) {
                    if (thread != Thread.currentThread()) {
                        return;
                    }
                    wait(idle ? idleCheckInterval : activeCheckInterval);
                    if (thread != Thread.currentThread()) {
                        return;
                    }
                }
                check();
            }
        } catch (InterruptedException e) {
            log.fine("UAW stopped");
        }
    }

    /**
     * Looks at the driver once and tells the listeners of a change.
     */
    void check() {
        final long idleFor;
        try {
            idleFor = System.currentTimeMillis() - driver.getLastActivityTime();
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "UAW driver failed, " + e, e);
            return;
        }
        final boolean nowIdle = idleFor >= idleDelayInMillis;
        synchronized (this) {
            if (nowIdle == idle) {
                return;
            }
            idle = nowIdle;
        }
        log.fine("UAW user is " + (nowIdle ? "IDLE" : "ACTIVE") + ", idleFor=" + idleFor + "ms");
        for (IUserActivityListener l : listeners) {
            try {
                if (nowIdle) {
                    l.idle();
                } else {
                    l.active();
                }
            } catch (RuntimeException e) {
                log.log(Level.WARNING, "UAW listener failed, " + e, e);
            }
        }
    }
}
