/*
 * Tracks a running count toward a total and writes progress lines: start resets the count and the
 * clock, each increment adds to the count and, once every checkEvery calls, compares the clock
 * with the last log time, and log formats and writes one line and resets that time.
 */
package com.renrilin.backup.util;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;

/**
 * Logs the progress of a long count against its expected total: done, percent, rate and time
 * left. While counting it logs at most once every logSeconds, looking at the clock only every
 * checkEvery increments.
 */
public class RateLogger {

    private static final Logger log = LoggerFactory.getLogger(RateLogger.class);

    private final String name;
    private final long logMillis;
    private final int checkEvery;

    private long total;
    private long count;
    private long startMillis;
    private long lastLogMillis;
    private int calls;

    public RateLogger(String name, int logSeconds, int checkEvery) {
        this.name = name;
        this.logMillis = logSeconds * Time.SECOND;
        // Zero or a negative value becomes 1, so the clock is then read on every increment.
        this.checkEvery = Math.max(1, checkEvery);
    }

    public void start(long total) {
        this.total = total;
        this.count = 0;
        this.calls = 0;
        this.startMillis = System.currentTimeMillis();
        // The first timed log comes no sooner than logMillis after start.
        this.lastLogMillis = this.startMillis;
    }

    public void increment(long n) {
        this.count += n;
        if (++this.calls >= this.checkEvery) {
            this.calls = 0;
            if (System.currentTimeMillis() - this.lastLogMillis >= this.logMillis) {
                log();
            }
        }
    }

    public void log() {
        long now = System.currentTimeMillis();
        this.lastLogMillis = now;
        long elapsed = now - this.startMillis;
        // With no time elapsed yet, the rate shows as 0 instead of dividing by zero.
        double perSecond = elapsed > 0 ? this.count * 1000.0 / elapsed : 0;
        StringBuilder sb = new StringBuilder(this.name).append(": ").append(this.count).append(" of ").append(this.total);
        if (this.total > 0) {
            sb.append(String.format(" (%.1f%%)", 100.0 * this.count / this.total));
        }
        sb.append(String.format(", %.1f/s, elapsed ", perSecond)).append(Time.getLoggingElapsedTimeShortString(elapsed));
        if (perSecond > 0 && this.total > this.count) {
            // Example: total 1000, count 250 and 50/s give 750 * 1000 / 50 = 15000 ms left.
            sb.append(", left ~").append(Time.getLoggingElapsedTimeShortString((long) ((this.total - this.count) * 1000 / perSecond)));
        }
        log.info(sb.toString());
    }
}
