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
        ALLOTTED
    }

    private final OutOfSpaceReason reason;

    private final long timestamp;

    private long allotted;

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

    @Override
    public String toString() {
        return "OutOfSpaceStats[reason=" + reason + ", allotted=" + allotted + ", timestamp=" + timestamp + "]";
    }
}
