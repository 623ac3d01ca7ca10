package com.renrilin.os.linux.activity;

import com.renrilin.activity.IUserActivityDriver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The user's activity on Linux, from two sources the kernel keeps for any process to read:
 * <ul>
 * <li>the interrupt counts of the keyboard and mouse controller in /proc/interrupts (the i8042
 * line, or lines naming a keyboard or mouse): when the count has grown since the last look, the
 * user was active just now;</li>
 * <li>the access times of the terminals (/dev/pts/*, /dev/tty*), which the tty layer moves on
 * each key typed, as "w" shows a user's idle time.</li>
 * </ul>
 * The later of the two is the last activity.
 */
public class UserActivityDriver implements IUserActivityDriver {

    private static final Logger log = Logger.getLogger(UserActivityDriver.class.getName());

    private final File interrupts;

    private final File[] terminalDirs;

    private long lastInputCount = -1;

    private long lastInputTime;

    public UserActivityDriver() {
        this(new File("/proc/interrupts"), new File("/dev/pts"), new File("/dev"));
    }

    UserActivityDriver(File interrupts, File... terminalDirs) {
        this.interrupts = interrupts;
        this.terminalDirs = terminalDirs;
    }

    /**
     * @return true when /proc/interrupts can be read
     */
    public static boolean isAvailable() {
        return new File("/proc/interrupts").canRead();
    }

    public synchronized long getLastActivityTime() {
        final long count = readInputInterrupts();
        if (count >= 0 && lastInputCount >= 0 && count != lastInputCount) {
            lastInputTime = System.currentTimeMillis();
        }
        lastInputCount = count;
        return Math.max(lastInputTime, readTerminalAccessTime());
    }

    /**
     * @return the sum of the counts of the keyboard and mouse lines, -1 when unreadable
     */
    long readInputInterrupts() {
        final String text;
        try {
            text = new String(Files.readAllBytes(interrupts.toPath()), StandardCharsets.US_ASCII);
        } catch (IOException e) {
            log.log(Level.FINE, "Unable to read " + interrupts + ", " + e);
            return -1;
        }
        long sum = 0;
        for (String line : text.split("\n")) {
            final String lower = line.toLowerCase(Locale.ROOT);
            if (!lower.contains("i8042") && !lower.contains("keyboard") && !lower.contains("mouse")) {
                continue;
            }
            final String[] fields = line.trim().split("\\s+");
            // "1:  <count per cpu> ... <chip> <type> <device>"
            for (int i = 1; i < fields.length && fields[i].matches("\\d+"); i++) {
                sum += Long.parseLong(fields[i]);
            }
        }
        return sum;
    }

    /**
     * @return the latest access time of the terminals, 0 when none can be read
     */
    long readTerminalAccessTime() {
        long latest = 0;
        for (File dir : terminalDirs) {
            final File[] files = dir.listFiles();
            if (files == null) {
                continue;
            }
            for (File f : files) {
                final String name = f.getName();
                final boolean terminal = dir.getName().equals("pts") ? name.matches("\\d+") : name.matches("tty\\d+");
                if (!terminal) {
                    continue;
                }
                try {
                    final BasicFileAttributes a = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
                    latest = Math.max(latest, a.lastAccessTime().toMillis());
                } catch (IOException e) {
                    log.log(Level.FINEST, "Unable to read the times of " + f, e);
                }
            }
        }
        return latest;
    }
}
