package com.renrilin.backup.retention;

import com.renrilin.backup.manifest.VersionData;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.ListIterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Class LimitVersionOverTimeCalculator.
 */
public class LimitVersionOverTimeCalculator {

    private static final Logger log = Logger.getLogger(LimitVersionOverTimeCalculator.class.getName());

    private final long endOfDay;

    private final long beginningOfPrevYear;

    private final ArrayList<Range> ranges = new ArrayList<Range>();


    /**
     * Interval arguments are in minutes. A value of zero or less makes that range unlimited, so it
     * never removes versions.
     */
    public LimitVersionOverTimeCalculator(Date date, TimeZone timeZone,
            int lastWeekInterval, int lastNinetyDaysInterval, int lastYearInterval, int prevYearInterval) {
        final Date endOfDayDate = Time.getEndOfDayDatePart(date, false, timeZone);
        endOfDay = endOfDayDate.getTime();

        long beginningOfLastWeek = endOfDay - Duration.WEEK;
        long beginningOfLast90 = endOfDay - Duration.NINETY_DAYS;
        long beginningOfLastYear = endOfDay - Duration.YEAR;
        beginningOfPrevYear = endOfDay - (2 * Duration.YEAR);

        // Range durations only set how many versions a range keeps. Which range a version belongs
        // to is decided by the range beginnings alone.
        Range lastWeek = new Range(beginningOfLastWeek, Duration.WEEK, lastWeekInterval);
        Range last90 = new Range(beginningOfLast90, Duration.NINETY_DAYS - Duration.WEEK, lastNinetyDaysInterval);
        Range lastYear = new Range(beginningOfLastYear, Duration.YEAR - Duration.NINETY_DAYS, lastYearInterval);
        Range prevYear = new Range(beginningOfPrevYear, Duration.YEAR, prevYearInterval);

        // add them in reverse order of time, last range is the previous year
        ranges.add(lastWeek);
        ranges.add(last90);
        ranges.add(lastYear);
        ranges.add(prevYear);

        log.info(msg("LimitVersionOverTimeCalculator():" + " date=" + date + ", endOfDayDate=" + endOfDayDate +
            ", timeZone=" + timeZone.getDisplayName() + " (" + timeZone.getID() + ")"));
    }

    /**
     * Gets the end of day this calculator is using.
     *
     * @return the end of day
     */
    public long getEndOfDay() {
        return endOfDay;
    }

    /**
     * This is the timestamp used to trim the head of the manifest.
     */
    public long getBeginningOfPrevYear() {
        // Two YEARs, that is 730 days, before endOfDay.
        return beginningOfPrevYear;
    }

    /**
     * Reset any ranges.
     */
    public void reset() {
        for(Range range : ranges) {
            range.reset();
        }
    }

    /**
     * Given the provided list of version timestamps find the ones to remove based on the provided retention policy.
     *
     * @param versionDatas
     *         the version datas
     *
     * @return the versions to remove
     */
    public Collection<VersionData> getVersionsToRemove(ArrayList<VersionData> versionDatas) {
        ArrayList<VersionData> toRemove = new ArrayList<VersionData>();
        // starts with the most recent range
        addYearsIfNecessary(versionDatas);
        int rangeIndex = 0;
        Range current = ranges.get(rangeIndex);

        ListIterator<VersionData> it = versionDatas.listIterator(versionDatas.size());
        versions:
        while(it.hasPrevious()) {
            VersionData version = it.previous();
            long tz = version.getTimestamp();
            if(tz < current.getBeginningOfRange()) {
                // we are about to finish a range
                if(current.getNumExtraVersions() > 0) {
                    current.appendVersionsToRemove(toRemove);
                }
                // Several ranges may be skipped when no version falls in them. Older versions left
                // after the last range are not returned.
                while(tz < current.getBeginningOfRange()) {
                    rangeIndex++;
                    if(rangeIndex >= ranges.size()) {
                        log.warning(msg("Range index greater than #ranges!" + " rangeIndex=" + rangeIndex));
                        break versions;
                    }
                    current = ranges.get(rangeIndex);
                }
            }
            current.addVersion(version);
        }
        // Flushes the range that holds the oldest version, which the loop never closes.
        if(current.getNumExtraVersions() > 0) {
            current.appendVersionsToRemove(toRemove);
        }
        return toRemove;
    }

    /*
    * If the oldest version is older than the beginning of the previous year add additional yearly ranges (the first
    * range is the previous year).
    */
    private void addYearsIfNecessary(ArrayList<VersionData> versionDatas) {
        VersionData oldestVersion = versionDatas.get(0);
        long tz = oldestVersion.getTimestamp();
        Range lastRange = ranges.get(ranges.size() - 1);

        // if this is true the oldest version isn't in any range
        if(tz < lastRange.getBeginningOfRange()) {
            // For example, an oldest version 2.3 years before the previous-year range gives
            // ceil(2.3) = 3 extra yearly ranges. Each copies that range's interval and keep count.
            int numToAdd = (int) Math.ceil((lastRange.getBeginningOfRange() - tz) / (double) Duration.YEAR);
            for(int i = 0; i < numToAdd; ++i) {
                long beginningOfYear = lastRange.getBeginningOfRange() - ((1 + i) * Duration.YEAR);
                Range prevYear = new Range(beginningOfYear, lastRange);
                ranges.add(prevYear);
            }
        }
    }

    /**
     * The Interface Duration.
     */
    private interface Duration {

        /**
         * The Constant WEEK.
         */
        long WEEK = (8 * 24 * 60 * 60) * 1000L;
        /**
         * The Constant NINETY_DAYS.
         */
        long NINETY_DAYS = 90 * 24 * 60 * 60 * 1000L;
        /**
         * The Constant YEAR.
         */
        long YEAR = (365 * 24 * 60 * 60) * 1000L;
    }

    /**
     * The Class Range.
     */
    private class Range {

        private final long beginningOfRange;
        private final long interval;
        private final long numVersionsToKeep;
        private ArrayList<Slice> slices;
        private int numVersionsKept;
        private int numExtraVersions;
        private long startOfSlice = Long.MAX_VALUE;
        private Slice slice;

        /**
         * Instantiates a new range.
         *
         * @param beginningOfRangeMs
         *         the beginning of range
         * @param durationMs
         *         the duration
         * @param intervalMinutes
         *         the interval
         */
        public Range(long beginningOfRangeMs, long durationMs, int intervalMinutes) {
            this.beginningOfRange = beginningOfRangeMs;
            // The keep count is the duration divided by the interval, rounded up. 11520 minutes at
            // a 15-minute interval gives 768; at a 7-minute interval it gives 1646.
            this.interval = intervalMinutes * 60L * 1000L;
            if(interval > 0) {
                long quotient = durationMs / interval;
                long remainder = durationMs % interval;
                this.numVersionsToKeep = quotient + (remainder > 0 ? 1 : 0);
            } else {
                this.numVersionsToKeep = Long.MAX_VALUE;
            }
            reset();
        }

        /**
         * Instantiates a new range.
         *
         * @param beginningOfRangeMs
         *         the beginning of range
         * @param other
         *         the range to model this one on
         */
        public Range(long beginningOfRangeMs, Range other) {
            this.beginningOfRange = beginningOfRangeMs;
            this.interval = other.interval;
            this.numVersionsToKeep = other.numVersionsToKeep;
            reset();
        }

        /**
         * Gets the beginning of range.
         *
         * @return the beginning of range
         */
        public long getBeginningOfRange() {
            return beginningOfRange;
        }

        /**
         * Gets the number of extra versions collected in this range's slices.
         *
         * @return the number of extra versions
         */
        public int getNumExtraVersions() {
            return numExtraVersions;
        }

        /**
         * Reset.
         */
        public void reset() {
            this.slices = new ArrayList<Slice>();
            this.numVersionsKept = 0;
            this.numExtraVersions = 0;
            this.startOfSlice = Long.MAX_VALUE;
            this.slice = null;
        }

        /**
         * Adds a version to the current slice of the range.
         *
         * @param version
         *         the version
         */
        public void addVersion(VersionData version) {
            if(interval <= 0) {
                // unlimited versions
                if(log.isLoggable(Level.FINEST)) {
                    log.finest(msg("Version skipped, UNLIMITED: " + version));
                }
                return;
            }
            boolean first = false;
            long tz = version.getTimestamp();
            // Versions arrive newest first. The first version below startOfSlice opens a slice
            // aligned to the interval grid from beginningOfRange and is always kept. For example,
            // with beginning 0 and a 60-minute interval, a version at 150 min sets startOfSlice to
            // 120 min, and a later one at 130 min becomes an extra.
            if(tz < startOfSlice) {
                first = true;
                // close current slice (actually open a new one)
                long numIntervals = (tz - beginningOfRange) / interval;
                startOfSlice = beginningOfRange + (numIntervals * interval);
                // The Slice object is created only when an extra arrives. Extras are stored newest
                // first, so the last element is the oldest.
                slice = null;
                numVersionsKept++;
            } else {
                if(slice == null) {
                    // open a new slice
                    slice = new Slice();
                    slices.add(slice);
                    if(log.isLoggable(Level.FINEST)) {
                        log.finest(msg("New slice: " + tod(tz) + "; " + version));
                    }
                }
                slice.add(version);
                numExtraVersions++;
            }
            if(log.isLoggable(Level.FINEST)) {
                log.finest(msg(
                        "Version added: " + (first ? "first" : (slice != null ? slice.size() : "na")) + ", " +
                                tod(tz) + "; " + version));
            }
        }

        private String msg(String m) {
            return "LVOT:: " + m + "; " + this;
        }

        /**
         * Append the versions to remove for this range.
         *
         * @param toRemove
         *         the list to add the versions to remove to
         */
        public void appendVersionsToRemove(ArrayList<VersionData> toRemove) {
            try {
                if(interval <= 0) {
                    // unlimited versions
                    if(log.isLoggable(Level.FINEST)) {
                        log.finest(msg("AppendToRemove: UNLIMITED"));
                    }
                    return;
                }
                // Three cases: everything fits, the keep count is already used by slice starts so
                // all extras go, or the spare slots are shared out.
                if(numVersionsKept + numExtraVersions <= numVersionsToKeep) {
                    if(log.isLoggable(Level.FINEST)) {
                        log.finest(msg("AppendToRemove: NO EXTRA"));
                    }
                    return;
                }
                if(numVersionsKept >= numVersionsToKeep) {
                    // remove all the slices
                    if(log.isLoggable(Level.FINEST)) {
                        log.finest(msg("AppendToRemove: AT LIMIT"));
                    }
                    int numSlices = slices.size();
                    for(int i = 0; i < numSlices; ++i) {
                        Slice slice = slices.get(i);
                        toRemove.addAll(slice);
                    }
                } else {
                    if(log.isLoggable(Level.FINEST)) {
                        log.finest(msg("AppendToRemove: ROOM FOR MORE"));
                    }
                    distributeExtras(toRemove);
                }
            } finally {
                // Clears counts whether or not anything was removed.
                reset();
            }

        }

        /**
         * Number of versions to keep has not yet been reached so we try and redistribute the remaining slots based on
         * the number of available versions in each slice.
         *
         * @param toRemove
         *         the to remove
         */
        private void distributeExtras(ArrayList<VersionData> toRemove) {
            boolean extrasRemain = false;
            final int numSlices = slices.size();
            // Round robin gives each slice that still has unassigned extras one more slot per
            // pass. Setting i to -1 restarts at slice 0 after ++i. A slice never gets more slots
            // than extras, so numToRemove below is never negative.
            for(int i = 0; i < numSlices && numVersionsKept < numVersionsToKeep; ++i) {
                Slice slice = slices.get(i);
                boolean hasMore = slice.hasMoreAvailableVersions();
                if(hasMore) {
                    extrasRemain = true;
                    slice.incrementNumToKeep();
                    numVersionsKept++;
                }
                if(i == (numSlices - 1)) {
                    if(extrasRemain) {
                        extrasRemain = false;
                        i = -1;
                    } else {
                        break;
                    }
                }
            }
            // we have attempted to distribute any extra slots
            // for each slice, keep the number that was attempted to be assigned
            for(int i = 0; i < numSlices; ++i) {
                Slice slice = slices.get(i);
                final int totalNumExtraVersions = slice.size();
                int numToKeep = slice.getNumToKeep();
                if(numToKeep == 0) {
                    // remove all
                    toRemove.addAll(slice);
                } else if((numToKeep == 1) && (totalNumExtraVersions > 1)) {
                    // only one slot for this slice, keep the oldest
                    for(int j = 0; j < totalNumExtraVersions - 1; ++j) {
                        VersionData version = slice.get(j);
                        toRemove.add(version);
                    }
                } else {
                    // Keeps extras evenly spaced. For 6 extras and 2 slots, every third is kept
                    // (indices 2 and 5) and 0, 1, 3, 4 are removed. The last index, the oldest, is
                    // kept.
                    int numToRemove = totalNumExtraVersions - numToKeep;
                    if(numToRemove > 0) {
                        int numLeft = totalNumExtraVersions;
                        int numLeftToKeep = numToKeep;
                        int count = 0;
                        int nextVersionNum = numLeft / numLeftToKeep;
                        for(int j = 0; j < totalNumExtraVersions; ++j) {
                            VersionData version = slice.get(j);
                            count++;
                            numLeft--;
                            if( (count >= nextVersionNum) && (numLeftToKeep > 0) ) {
                                // keep this one
                                numLeftToKeep--;
                                count = 0;
                                if(numLeftToKeep > 0) {
                                    nextVersionNum = numLeft / numLeftToKeep;
                                }
                            } else {
                                // remove this one
                                toRemove.add(version);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Range[ ");
            builder.append("beginningOfRange=").append(tod(beginningOfRange));
            builder.append(", interval=").append(interval);
            builder.append(", numVersionsToKeep=").append(numVersionsToKeep);
            builder.append(", numVersionsKept=").append(numVersionsKept);
            builder.append(", numExtraVersions=").append(numExtraVersions);
            builder.append(", startOfSlice=").append((startOfSlice == Long.MAX_VALUE) ? "NA" : tod(startOfSlice));
            builder.append(", #slices=").append(slices.size());
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * A slice of a range, accumulates extra versions.
     */
    private class Slice extends ArrayList<VersionData> {

        private static final long serialVersionUID = 6602875557903635500L;

        private int numToKeep;

        public int getNumToKeep() {
            return numToKeep;
        }

        public void incrementNumToKeep() {
            this.numToKeep++;
        }

        public boolean hasMoreAvailableVersions() {
            boolean hasMore = this.size() > numToKeep;
            return hasMore;
        }

        @Override
        public String toString() {
            return "Slice [numToKeep=" + numToKeep + ", " + super.toString() + "]";
        }
    }

    private String msg(String m) {
        return "LVOT:: " + m + "; " + this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(LangUtils.getClassShortName(getClass())).append("[ ");
        builder.append("endOfDay=").append(tod(endOfDay));
        builder.append(", ranges=(").append(ranges.size()).append(")").append(ranges);
        builder.append("]");
        return builder.toString();
    }

    private static String tod(long tz) {
        return new Date(tz).toString();
    }
}
