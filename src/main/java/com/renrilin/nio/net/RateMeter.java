package com.renrilin.nio.net;

/**
 * Counts bytes and gives the rate over the last whole second and the average since creation.
 */
final class RateMeter {

    private static final long WINDOW = 1000;

    private final long startTime = System.currentTimeMillis();

    private long total;

    private long windowStart = startTime;

    private long windowBytes;

    private double rate;

    synchronized void add(long bytes) {
        roll();
        total += bytes;
        windowBytes += bytes;
    }

    /**
     * @return bytes counted in the current window
     */
    synchronized long getWindowBytes() {
        roll();
        return windowBytes;
    }

    synchronized double getRate() {
        roll();
        return rate;
    }

    synchronized double getAverageRate() {
        final long elapsed = Math.max(1, System.currentTimeMillis() - startTime);
        return total * 1000.0 / elapsed;
    }

    private void roll() {
        final long now = System.currentTimeMillis();
        final long elapsed = now - windowStart;
        if (elapsed >= WINDOW) {
            // A window that ended more than one window ago saw no traffic since.
            rate = elapsed < 2 * WINDOW ? windowBytes * 1000.0 / elapsed : 0;
            windowStart = now;
            windowBytes = 0;
        }
    }
}
