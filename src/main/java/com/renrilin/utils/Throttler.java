package com.renrilin.utils;

/**
 * The engine's throttler (the name the backup engine uses for ThrottlerManager): every worker that walks files
 * takes a ThrottlerInstance from it, and the run duration set here slows them all.
 */
public class Throttler extends ThrottlerManager {

    /** Until setRunDuration, work may run the whole period. */
    public Throttler(int periodMs) {
        super(periodMs);
    }
}
