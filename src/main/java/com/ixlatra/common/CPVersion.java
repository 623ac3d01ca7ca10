package com.ixlatra.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The program's version: the build's time in milliseconds, so a later build has a higher number.
 * Peers and the authority refuse versions below the minimum.
 */
public class CPVersion {

    /**
     * 2026-08-01 00:00 UTC, the time of this build.
     */
    private static final long BUILD_VERSION = 1785542400000L;

    /**
     * The oldest version this one talks to.
     */
    private static final long MINIMUM_VERSION = BUILD_VERSION;

    private static volatile long version = BUILD_VERSION;

    private CPVersion() {
    }

    public static long getVersion() {
        return version;
    }

    /**
     * Changes the running version (the service's dev-only version argument).
     */
    public static void setVersion(long newVersion) {
        version = newVersion;
    }

    public static long getMinimumVersion() {
        return MINIMUM_VERSION;
    }

    public static String asString() {
        return asString(version);
    }

    /**
     * @return the number and its time in UTC, e.g. "1785542400000 (2026-08-01 00:00:00)"
     */
    public static String asString(long v) {
        final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return v + " (" + f.format(new Date(v)) + ")";
    }
}
