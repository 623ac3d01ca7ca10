/*
 * Drives a UserActivityWatcher from a last-activity time that the test sets by hand. Each call to
 * check compares that time with the idle delay, and the listener records every callback, so the
 * test can show that exactly one idle and then one active were reported, in that order.
 */
package com.renrilin.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.jupiter.api.Test;

class UserActivityWatcherTest {

    /** Idle once nothing happened for the idle delay, active again on the next activity; each change told once. */
    @Test
    void tellsIdleAndActiveOnChangeOnly() {
        final AtomicLong last = new AtomicLong(System.currentTimeMillis());
        final UserActivityWatcher uaw = new UserActivityWatcher(last::get);
        final List<String> told = new ArrayList<String>();
        uaw.addListener(new IUserActivityListener() {
            public void active() {
                told.add("active");
            }

            public void idle() {
                told.add("idle");
            }
        });
        uaw.setIdleDelayInMillis(60000L);
        uaw.check();
        // 61 seconds ago is past the 60-second delay. The second check still finds the watcher
        // idle and must not report idle again.
        last.set(System.currentTimeMillis() - 61000L);
        uaw.check();
        uaw.check();
        assertTrue(uaw.isIdle());
        last.set(System.currentTimeMillis());
        uaw.check();
        assertEquals(List.of("idle", "active"), told);
    }
}
