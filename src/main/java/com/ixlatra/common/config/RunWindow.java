/*
 * Holds a backup window as a flag plus start and end times kept as text and not checked here.
 * Instances cannot change after construction and are compared on all three fields.
 */
package com.ixlatra.common.config;

import java.util.Objects;

/**
 * When backup may run: always, or every day between two times of day ("HH:mm", local time; see
 * DailyEvent). By default always.
 */
public class RunWindow {

    private final boolean alwaysRun;

    private final String startTimeOfDay;

    private final String endTimeOfDay;

    public RunWindow() {
        // The default means always, with both times "00:00".
        this(true, "00:00", "00:00");
    }

    public RunWindow(boolean alwaysRun, String startTimeOfDay, String endTimeOfDay) {
        this.alwaysRun = alwaysRun;
        this.startTimeOfDay = startTimeOfDay;
        this.endTimeOfDay = endTimeOfDay;
    }

    public boolean isAlwaysRun() {
        return this.alwaysRun;
    }

    public String getStartTimeOfDay() {
        return this.startTimeOfDay;
    }

    public String getEndTimeOfDay() {
        return this.endTimeOfDay;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RunWindow)) {
            return false;
        }
        final RunWindow w = (RunWindow) o;
        // The times are compared even when alwaysRun is true, and Objects.equals lets two null
        // times match.
        return this.alwaysRun == w.alwaysRun && Objects.equals(this.startTimeOfDay, w.startTimeOfDay)
                && Objects.equals(this.endTimeOfDay, w.endTimeOfDay);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.alwaysRun, this.startTimeOfDay, this.endTimeOfDay);
    }

    @Override
    public String toString() {
        // When alwaysRun is true the times are left out, so two windows that differ only in their
        // times print alike yet are unequal.
        return this.alwaysRun ? "RunWindow[always]" : "RunWindow[" + this.startTimeOfDay + "-" + this.endTimeOfDay + "]";
    }
}
