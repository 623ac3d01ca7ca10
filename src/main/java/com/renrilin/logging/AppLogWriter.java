/*
 * Builds an app.log report in an in-memory buffer and writes it to disk, limiting how often writes
 * happen. A subclass fills the buffer through header, line, dur and durMin inside writeDetails and
 * returns the directory to write to; write then appends a closing rule and stores the buffer there
 * as app.log. The lock and the last-write and pending timestamps are static, so writes from every
 * instance and subclass are serialized and throttled together. A non-immediate call made too soon
 * after the previous write is deferred to a background thread, and later calls during that wait
 * only mark the write as still wanted.
 */
package com.renrilin.logging;

import com.renrilin.config.ConfigItem;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteLogger;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The purpose of this class is to define a strategy for generating app.log data.
 */
abstract public class AppLogWriter {

  private static final Logger log = Logger.getLogger(AppLogWriter.class.getName());

  public static final String NEWLINE = System.getProperty("line.separator");
  public static final String LINE = "***************************************************************************************************" + NEWLINE;

  protected final StringBuilder builder = new StringBuilder();

  /**
   * Static, so only one write runs at a time across all instances; it also guards writePendingTime
   * when the deferred thread takes it.
   */
  private static final ReentrantLock inprogress = new ReentrantLock();

  /**
   * Time of the last completed file write; it starts at zero, so the first call finds a large
   * elapsed time and is not deferred.
   */
  private static long lastWrite = 0L;
  /**
   * Non-null while a deferred write thread is waiting; holds the time of the latest request made
   * during that wait.
   */
  private static Long writePendingTime = null;

  public void write() {
    write(false);
  }

  /**
   * The immediate flag skips the frequency check; the property check lets app.log be turned off
   * completely.
   */
  public void write(final boolean immediate) {
    boolean enabled = SystemProperties.getOptionalBoolean("c42.applog.enabled", true);
    if (!enabled) {
      return;
    }

    log.entering(getClass().getSimpleName(), "write", new Object[] { Boolean.valueOf(immediate) });
    final Stopwatch sw = new Stopwatch();

    // Taken before waiting for the lock; it becomes lastWrite once the file is written.
    final long NOW = Time.getNowInMillis();
    String logPath = null;
    try {
      // Waits up to two seconds for a running write; if that write doesn't finish, this request is
      // dropped, not queued.
      boolean l = inprogress.tryLock(2, TimeUnit.SECONDS);
      if (!l) {
        log.log(Level.WARNING, "SKIP - already in progress.");
        return;
      }
    } catch (InterruptedException e1) {
      log.log(Level.FINE, "SKIP - interrupted.");
      return;
    }

    try {

      final long lastWriteDuration = NOW - lastWrite;
      if (!immediate) {
        long freq = SystemProperties.getOptionalLong("c42.applog.freq", 30000);
        if (lastWriteDuration < freq) {
          if (writePendingTime == null) {
            writePendingTime = Time.getNowInMillis();
            // Example with the default 30000 ms: last write at 0 and a call at 10000 give sd =
            // 20000, so the thread wakes near 30000. A later call at 15000 only moves
            // writePendingTime to 15000, and the thread then writes because 15000 > 0; had an
            // immediate write set lastWrite to 25000 meanwhile, it would skip.
            long sd = freq - (Time.getNowInMillis() - lastWrite);
            final long sleepDuration = sd > 0 ? sd : freq;

            // Deferred write once the minimum interval since the last write has passed
            Thread t = new Thread(new Runnable() {

              @Override
              public void run() {
                try {
                  Thread.sleep(sleepDuration);
                } catch (InterruptedException e) {
                  return;
                }
                final Long pending;
                // The pending mark is read and cleared under the lock, so a call arriving after
                // this point starts a new deferred thread instead of being folded into this one.
                inprogress.lock();
                try {
                  pending = writePendingTime;
                  writePendingTime = null;
                } finally {
                  inprogress.unlock();
                }
                if (pending > lastWrite) {
                  // Calls write(true) so the frequency check is not applied a second time.
                  AppLogWriter.this.write(true);
                } else {
                  log.log(Level.FINE, "SKIP - already recently written.");
                }
              }
            });
            t.start();
            log.log(Level.FINE, "WAIT - spawned thread to write app.log in " + Time.getLoggingElapsedTimeShortString(sleepDuration));
            // Returning here still runs the finally block, which releases the lock; logPath is
            // null, so nothing is written.
            return;
          } else {
            writePendingTime = Time.getNowInMillis();
            log.log(Level.FINE, "PENDING - will be written soon.");
            return;
          }
        }
      }

      // If writeDetails throws, logPath stays null and no file is written.
      logPath = writeDetails();

    } catch (Throwable e) {
      log.log(Level.WARNING, "Unable to write a complete app.log file. " + e.getMessage(), e);
    } finally {
      if (LangUtils.hasValue(logPath)) {
        try {
          builder.append(NEWLINE).append(LINE);

          FileUtility.writeBytesDurable(logPath + "/app.log", builder.toString().getBytes());
          WriteLogger.log(AppLogWriter.class.getSimpleName() + ":" + logPath + "/app.log");
          // lastWrite advances only after the bytes are written, so a failed write does not delay
          // the next request.
          lastWrite = NOW;
          log.info("WRITE app.log in " + sw.toString());
        } catch (Throwable e) {
          log.log(Level.WARNING, "Unable to write app.log file. " + e.getMessage(), e);
        }
      }
      // Reached only after the lock was acquired, since the earlier returns happen before this try
      // block.
      inprogress.unlock();
      log.exiting(getClass().getSimpleName(), "write");
    }
  }

  abstract protected String writeDetails() throws Exception;

  protected String dur(ConfigItem<Long> config) {
    Long longValue = config.getValue();
    if (longValue != null) {
      return Time.getLoggingElapsedTimeShortString(longValue);
    }
    // A null value gives an empty string, so the report line is still written.
    return "";
  }

  protected String durMin(ConfigItem<Integer> config) {
    Integer value = config.getValue();
    if (value != null) {
      // Converts minutes to milliseconds in long arithmetic, e.g. 5 becomes 300000; an int product
      // would overflow above 35791 minutes.
      return Time.getLoggingElapsedTimeShortString(value.intValue() * 60000L);
    }
    return "";
  }

  /**
   * Main sections get two newlines and a starred rule above and below the name; subsections get
   * one newline and a dashed rule above it.
   */
  protected void header(String name, boolean mainSection) {
    builder.append(NEWLINE);
    if (mainSection) {
      builder.append(NEWLINE).append(LINE);
    } else {
      builder.append("---------------------------------------------------------------------------------------------------" + NEWLINE);
    }
    builder.append(name).append(NEWLINE);
    if (mainSection) {
      builder.append(LINE);
    }
  }

  protected void line(String name, Object value) {
    // A null value is written as nothing after " = ".
    String vstr = value != null ? value.toString() : "";
    builder.append(name).append(" = ").append(vstr).append(NEWLINE);
  }

}
