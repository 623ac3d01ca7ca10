package com.renrilin.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The current time, and dates and durations as text.
 */
public class Time {

    public static final long SECOND = 1000L;

    public static final long MINUTE = 60 * SECOND;

    public static final long HOUR = 60 * MINUTE;

    public static final long DAY = 24 * HOUR;

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    private static final long[] UNITS = { DAY, HOUR, MINUTE, SECOND };

    private static final String[] UNIT_NAMES = { "day", "hour", "minute", "second" };

    private static final String[] SHORT_NAMES = { "d", "h", "m", "s" };

    public static Date getNow() {
        return new Date();
    }

    public static long getNowInMillis() {
        return System.currentTimeMillis();
    }

    /**
     * @param nextMidnight true for the first moment of the next day, false for the last moment of
     *        the date's own day (23:59:59.999)
     * @return the end of the date's day in that time zone
     */
    public static Date getEndOfDayDatePart(Date date, boolean nextMidnight, TimeZone timeZone) {
        final Calendar cal = Calendar.getInstance(timeZone);
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        if (!nextMidnight) {
            cal.add(Calendar.MILLISECOND, -1);
        }
        return cal.getTime();
    }

    public static String getTimeString(Date date) {
        return getTimeString(date, DEFAULT_PATTERN);
    }

    public static String getTimeString(long timeMs) {
        return getTimeString(new Date(timeMs));
    }

    public static String getTimeString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * @param pattern a SimpleDateFormat pattern, e.g. "HH:mm" (which gives that time on 1 January 1970)
     * @throws ParseException if the text does not fit the pattern
     */
    public static Date parseDateFromString(String pattern, String text) throws ParseException {
        return new SimpleDateFormat(pattern).parse(text);
    }

    /**
     * @param timeOfDay "HH:mm", e.g. "03:00"
     * @return the date's day (local time) at that time of day
     * @throws ParseException if the time of day is not "HH:mm"
     */
    public static Date getDateAtTimeOfDay(String timeOfDay, Date date) throws ParseException {
        final Calendar time = Calendar.getInstance();
        time.setTime(parseDateFromString("HH:mm", timeOfDay));
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * @return the first time after the date at the time of day ("HH:mm"): that day, or the next
     */
    public static Date getFutureDate(String timeOfDay, Date date) throws ParseException {
        final Date sameDay = getDateAtTimeOfDay(timeOfDay, date);
        if (sameDay.after(date)) {
            return sameDay;
        }
        final Calendar cal = Calendar.getInstance();
        cal.setTime(sameDay);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /** @return today at the time of day ("HH:mm") */
    public static Date getTodayAtTimeOfDay(String timeOfDay) throws ParseException {
        return getDateAtTimeOfDay(timeOfDay, new Date());
    }

    /**
     * @return the duration in words, e.g. "1 hour 2 minutes 3 seconds"; under a second, "0 seconds"
     */
    public static String getElapsedTimeString(long millis) {
        return getElapsedTimeString(millis, false);
    }

    /**
     * @param round true to give only the largest unit, e.g. "2 hours" for 2h 20m
     */
    public static String getElapsedTimeString(long millis, boolean round) {
        final StringBuilder sb = new StringBuilder();
        long rest = Math.abs(millis);
        for (int i = 0; i < UNITS.length; i++) {
            final long n = rest / UNITS[i];
            rest %= UNITS[i];
            if (n > 0) {
                sb.append(sb.length() > 0 ? " " : "").append(n).append(' ').append(UNIT_NAMES[i]).append(n > 1 ? "s" : "");
                if (round) {
                    break;
                }
            }
        }
        return sb.length() > 0 ? sb.toString() : "0 seconds";
    }

    /**
     * @return a compact duration for logs, e.g. "1d2h3m4.005s", "250ms"
     */
    public static String getLoggingElapsedTimeShortString(long millis) {
        if (Math.abs(millis) < SECOND) {
            return millis + "ms";
        }
        final StringBuilder sb = new StringBuilder(millis < 0 ? "-" : "");
        long rest = Math.abs(millis);
        for (int i = 0; i < UNITS.length - 1; i++) {
            if (rest >= UNITS[i]) {
                sb.append(rest / UNITS[i]).append(SHORT_NAMES[i]);
                rest %= UNITS[i];
            }
        }
        if (rest > 0) {
            sb.append(rest / SECOND);
            if (rest % SECOND > 0) {
                sb.append(String.format(".%03d", rest % SECOND));
            }
            sb.append(SHORT_NAMES[3]);
        }
        return sb.toString();
    }
}
