package com.ixlatra.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A stretch of every day between two times of day ("HH:mm", local time). The start is inside, the
 * end is not; an end before the start runs over midnight, and equal times mean the whole day.
 */
public class DailyEvent {

    private final int startMinute;

    private final int endMinute;

    /**
     * @throws ParseException when a time is not "HH:mm"
     */
    public DailyEvent(String startTimeOfDay, String endTimeOfDay) throws ParseException {
        this.startMinute = minuteOfDay(parse(startTimeOfDay));
        this.endMinute = minuteOfDay(parse(endTimeOfDay));
    }

    private static Date parse(String timeOfDay) throws ParseException {
        if (timeOfDay == null) {
            throw new ParseException("No time of day", 0);
        }
        final SimpleDateFormat f = new SimpleDateFormat("HH:mm");
        f.setLenient(false);
        return f.parse(timeOfDay.trim());
    }

    private static int minuteOfDay(Date d) {
        final Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /**
     * @return true if the date's time of day falls in the stretch
     */
    public boolean within(Date date) {
        final int m = minuteOfDay(date);
        if (this.startMinute == this.endMinute) {
            return true;
        } else if (this.startMinute < this.endMinute) {
            return m >= this.startMinute && m < this.endMinute;
        }
        return m >= this.startMinute || m < this.endMinute;
    }

    /**
     * @return true if now falls in the stretch
     */
    public boolean within() {
        return within(new Date());
    }
}
