package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * A named background thread that repeats doWork() then delay() until stopped. An exception from doWork goes to
 * handleException, which says whether to keep going. finish() runs once when the thread ends. Subclasses wait on
 * the worker's own monitor in delay(), so wakeup() and stop() end such a wait early. A stopped worker can be started
 * again; it then runs on a new thread.
 */
public abstract class AWorker {

    private static final Logger log = LoggerFactory.getLogger(AWorker.class);

    private final String threadName;
    private volatile boolean running;
    private volatile Thread thread;

    protected AWorker(String threadName) {
        this.threadName = threadName;
    }

    protected abstract void doWork() throws Throwable;

    /**
     * @return true to keep the worker running, false to stop it
     */
    protected abstract boolean handleException(Throwable e);

    /**
     * Runs between two passes of doWork. Subclasses add their wait here.
     */
    protected void delay() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException(threadName);
        }
    }

    /**
     * Runs on the worker thread after the last pass.
     */
    protected void finish() throws Exception {
        log.debug("Worker finished: {}", threadName);
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        Thread t = new Thread(this::runLoop, threadName);
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    public void stop() {
        running = false;
        wakeup();
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void wakeup() {
        notifyAll();
    }

    private boolean isCurrent() {
        // a thread left over from before a stop and restart ends at its next check
        return running && thread == Thread.currentThread();
    }

    private void runLoop() {
        try {
            while (isCurrent()) {
                try {
                    doWork();
                }
                catch (Throwable e) {
                    if (!handleException(e)) {
                        stop();
                    }
                }
                if (isCurrent()) {
                    delay();
                }
            }
        }
        catch (InterruptedException e) {
            log.debug("Worker interrupted: {}", threadName);
        }
        finally {
            synchronized (this) {
                if (thread == Thread.currentThread()) {
                    running = false;
                }
            }
            try {
                finish();
            }
            catch (Exception e) {
                log.warn("Exception finishing worker {}", threadName, e);
            }
        }
    }
}
