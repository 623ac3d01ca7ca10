package com.renrilin.backup.manifest;

import java.io.Serializable;

/**
 * Why and when an archive ran out of space, and the figures that show it.
 */
public class OutOfSpaceStats implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Which limit was reached. */
    public enum OutOfSpaceReason {
        /** The archive holds as much as the space allotted to the source. */
        ALLOTTED,
        /** The disk holding the archive is full. */
        DISK_FULL
    }

    private final OutOfSpaceReason reason;

    private final long timestamp;

    private long allotted;

    private long used;

    public OutOfSpaceStats(OutOfSpaceReason reason) {
        this.reason = reason;
        this.timestamp = System.currentTimeMillis();
    }

    public OutOfSpaceReason getReason() {
        return reason;
    }

    /** @return when the archive was found out of space */
    public long getTimestamp() {
        return timestamp;
    }

    /** @return the bytes allotted to the archive, 0 for no limit */
    public long getAllotted() {
        return allotted;
    }

    public void setAllotted(long allotted) {
        this.allotted = allotted;
    }

    /** @return the bytes the archive holds */
    public long getUsed() {
        return used;
    }

    public void setUsed(long used) {
        this.used = used;
    }

    @Override
    public String toString() {
        return "OutOfSpaceStats[reason=" + reason + ", allotted=" + allotted + ", used=" + used + ", timestamp="
            + timestamp + "]";
    }
}
