package com.renrilin.utils;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Positive long ids (guids, session ids): the time in milliseconds in the high bits and random low
 * bits, so ids from different machines seldom meet. Within one run each id is above the last.
 */
public class UniqueId {

    private static final int RANDOM_BITS = 20;

    private static final AtomicLong last = new AtomicLong();

    public static long generateId() {
        long candidate = (System.currentTimeMillis() << RANDOM_BITS)
                | ThreadLocalRandom.current().nextInt(1 << RANDOM_BITS);
        return last.accumulateAndGet(candidate, (previous, next) -> Math.max(previous + 1, next));
    }
}
