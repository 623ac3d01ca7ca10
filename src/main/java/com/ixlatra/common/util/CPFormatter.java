package com.ixlatra.common.util;

import com.renrilin.utils.Formatter;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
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
     * @return a rate in bits per second, e.g. "1.5 Mbps" (units of 1000)
     */
    public static String getFileSizeStringAsBits(double bytesPerSecond) {
        final String[] units = { "bps", "Kbps", "Mbps", "Gbps" };
        double bits = bytesPerSecond * 8;
        int unit = 0;
        while (bits >= 1000 && unit < units.length - 1) {
            bits /= 1000;
            unit++;
        }
        return new DecimalFormat(unit == 0 ? "0" : "0.0").format(bits) + " " + units[unit];
    }

    /**
     * @return a ratio (1 is whole) as a percentage in the default locale's form, e.g. "25%"
     */
    public static String getPercent(double ratio) {
        return NumberFormat.getPercentInstance().format(ratio);
    }

    /**
     * @return the file's absolute path, as shown to the user
     */
    public static String getPath(File file) {
        return file.getAbsolutePath();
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
