package com.renrilin.backup.retention;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class LimitVersionOverTimeCalculatorTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    void keepsVersionsPerRangeAndDropsTheExtras() {
        // last week and last 90 days unlimited; last year keeps 3 (275 days / 100-day interval);
        // the previous year, and each older year, keeps 1
        LimitVersionOverTimeCalculator calc = new LimitVersionOverTimeCalculator(
                Date.from(Instant.parse("2020-06-15T12:00:00Z")), TimeZone.getTimeZone("UTC"),
                0, 0, 100 * 24 * 60, 365 * 24 * 60);
        long end = calc.getEndOfDay();
        assertEquals(Instant.parse("2020-06-15T23:59:59.999Z").toEpochMilli(), end);
        long prevYear = calc.getBeginningOfPrevYear();
        long lastYear = end - 365 * DAY;

        long[] times = {
            prevYear - 200 * DAY, prevYear - 100 * DAY, // an older year: the newest stays
            prevYear + 10 * DAY, prevYear + 20 * DAY, // previous year: the newest stays
            lastYear + 10 * DAY, lastYear + 20 * DAY, // last year, first 100-day slice
            lastYear + 210 * DAY, lastYear + 220 * DAY, lastYear + 230 * DAY, lastYear + 240 * DAY, // third slice
            end - 50 * DAY, end - 2 * DAY, end - DAY, end - 3600_000L }; // unlimited ranges
        ArrayList<VersionData> versions = new ArrayList<>();
        for (long t : times) {
            versions.add(new VersionData(new Version(t, t, 10, null, (byte) 0), (short) 1, -1, new long[0]));
        }

        List<Long> removed = new ArrayList<>();
        for (VersionData vd : calc.getVersionsToRemove(versions)) {
            removed.add(vd.getTimestamp());
        }
        // Last year: the newest of each slice is kept and the one spare slot goes to the oldest
        // extra of the third slice; the first slice's extra goes.
        assertEquals(List.of(times[8], times[7], times[4], times[2], times[0]), removed);
    }
}
