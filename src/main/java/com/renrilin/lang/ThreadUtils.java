package com.renrilin.lang;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Map;

/**
 * Sleeping, waiting and thread dumps. An interrupt ends a delay or wait early and is kept set on the thread, so the
 * callers need not catch InterruptedException.
 */
public final class ThreadUtils {

    private static final Logger log = LoggerFactory.getLogger(ThreadUtils.class);

    private ThreadUtils() {
    }

    public static void delay(long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @param reason logged before the delay
     */
    public static void delay(long millis, String reason) {
        log.info("Delay {} ms: {}", millis, reason);
        delay(millis);
    }

    /**
     * Waits on the monitor of the given object for at most the given time, or until it is notified.
     */
    public static void wait(Object monitor, long millis) {
        synchronized (monitor) {
            try {
                monitor.wait(millis);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * @param withStackTraces whether each thread's stack follows its line
     * @return one line per live thread: name, id, state and daemon flag
     */
    public static String dumpThreads(boolean withStackTraces) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread t = entry.getKey();
            sb.append('"').append(t.getName()).append("\" id=").append(t.getId()).append(' ').append(t.getState());
            if (t.isDaemon()) {
                sb.append(" daemon");
            }
            sb.append('\n');
            if (withStackTraces) {
                for (StackTraceElement element : entry.getValue()) {
                    sb.append("    at ").append(element).append('\n');
                }
            }
        }
        return sb.toString();
    }

    public static void logThreadsAndStackTraces() {
        log.info("Threads:\n{}", dumpThreads(true));
    }
}
