package com.renrilin.io;

/**
 * Byte counts as text, and booleans stored in a byte.
 */
public class Byte {

    public static final long MB = 1024L * 1024L;

    /** @return the count in megabytes with one decimal, e.g. "1.5MB" */
    public static String formatInMB(long bytes) {
        return String.format("%.1fMB", (double) bytes / MB);
    }

    /** @return false for 0, true for any other value */
    public static boolean toBoolean(byte value) {
        return value != 0;
    }

    /** @return 1 for true, 0 for false */
    public static byte toByte(boolean value) {
        return value ? (byte) 1 : (byte) 0;
    }
}
