package com.ixlatra.common.util;

import com.renrilin.utils.Formatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Text forms of sizes, versions and dates as the service shows them to the user.
 */
public class CPFormatter {

    private CPFormatter() {
    }

    /**
     * @return the size with its unit, e.g. "1.5 MB" (Formatter.getFileSizeString)
     */
    public static String getFileSizeString(long bytes) {
        return Formatter.getFileSizeString(Long.valueOf(bytes));
    }

    /**
     * A version is the build's time in milliseconds (CPVersion).
     *
     * @return the build's local date and time, e.g. "2026-08-01 02:00"
     */
    public static String formatVersionNumber(long version) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(version));
    }

    /**
     * @return the date and time in the default locale's medium date and short time form
     */
    public static String formatDate(Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }
}
