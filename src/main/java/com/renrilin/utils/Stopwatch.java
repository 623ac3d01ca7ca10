package com.renrilin.utils;

/**
 * Measures the milliseconds since it was made.
 */
public class Stopwatch {

    private long start = System.currentTimeMillis();

    private long stop = -1;

    public long getElapsed() {
        return (this.stop >= 0 ? this.stop : System.currentTimeMillis()) - this.start;
    }

    /** @return the elapsed milliseconds, which stay fixed from now on */
    public long stop() {
        this.stop = System.currentTimeMillis();
        return getElapsed();
    }

    /** Starts measuring again from now. */
    public void reset() {
        this.start = System.currentTimeMillis();
        this.stop = -1;
    }

    @Override
    public String toString() {
        return getElapsed() + "ms";
    }
}
