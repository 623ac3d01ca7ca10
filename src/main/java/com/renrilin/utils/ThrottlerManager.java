package com.renrilin.utils;

import com.renrilin.io.Control;
import com.renrilin.io.ControlException;

/**
 * Limits how much of each period work may run: once an instance has run for the run duration
 * within a period, throttle() sleeps through the rest of it.
 */
public class ThrottlerManager {

    private final int periodMs;

    private volatile int runDurationMs;

    /** Until setRunDuration, work may run the whole period. */
    public ThrottlerManager(int periodMs) {
        this.periodMs = periodMs;
        this.runDurationMs = periodMs;
    }

    public void setRunDuration(int runDurationMs) {
        this.runDurationMs = runDurationMs;
    }

    /** @return the run duration and period, for the logs */
    public String getInfo() {
        return "run " + runDurationMs + " ms of every " + periodMs + " ms";
    }

    /** @return a new instance for one worker */
    public ThrottlerInstance getInstance() {
        return new ThrottlerInstance();
    }

    public class ThrottlerInstance implements Control {

        private long periodStart = System.currentTimeMillis();

        /** Called between units of work; an interrupt ends the sleep and stays set. */
        public void throttle() {
            long elapsed = System.currentTimeMillis() - periodStart;
            if (elapsed >= runDurationMs && elapsed < periodMs) {
                try {
                    Thread.sleep(periodMs - elapsed);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (System.currentTimeMillis() - periodStart >= periodMs) {
                periodStart = System.currentTimeMillis();
            }
        }

        /** Throttles, then stops the job (ControlException) if its thread was interrupted. */
        public void check() throws ControlException {
            throttle();
            if (Thread.currentThread().isInterrupted()) {
                throw new ControlException();
            }
        }

        public String getInfo() {
            return ThrottlerManager.this.getInfo() + ", period started " + (System.currentTimeMillis() - periodStart) + " ms ago";
        }
    }
}
