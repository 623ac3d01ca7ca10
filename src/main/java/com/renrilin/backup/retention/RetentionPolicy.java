package com.renrilin.backup.retention;

import java.io.Serializable;

/**
 * How many versions of a file to keep as they age: at most one per interval (in minutes) within
 * the last week, the last 90 days, the last year and the years before; zero or less keeps all
 * (the intervals of LimitVersionOverTimeCalculator).
 */
public class RetentionPolicy implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int lastWeekInterval;

    private final int lastNinetyDaysInterval;

    private final int lastYearInterval;

    private final int prevYearInterval;

    public RetentionPolicy(int lastWeekInterval, int lastNinetyDaysInterval, int lastYearInterval,
            int prevYearInterval) {
        this.lastWeekInterval = lastWeekInterval;
        this.lastNinetyDaysInterval = lastNinetyDaysInterval;
        this.lastYearInterval = lastYearInterval;
        this.prevYearInterval = prevYearInterval;
    }

    public int getLastWeekInterval() {
        return lastWeekInterval;
    }

    public int getLastNinetyDaysInterval() {
        return lastNinetyDaysInterval;
    }

    public int getLastYearInterval() {
        return lastYearInterval;
    }

    public int getPrevYearInterval() {
        return prevYearInterval;
    }

    @Override
    public String toString() {
        return "RetentionPolicy[lastWeek=" + lastWeekInterval + ", last90Days=" + lastNinetyDaysInterval
            + ", lastYear=" + lastYearInterval + ", prevYears=" + prevYearInterval + "]";
    }
}
