/*
 * Event carrying which computer disconnected, the code telling why, and the time of the next
 * connection attempt.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.IComputer;

/**
 * A computer disconnected; the service tries again at the retry time.
 */
public class ComputerDisconnectedMessage extends ServiceMessage {

    private static final long serialVersionUID = -5814372735422246189L;

    private long guid;

    /**
     * An enum from IComputer; null after the no-argument constructor.
     */
    private IComputer.DisconnectedCode disconnectedCode;

    /**
     * A time value stored as the sender supplies it; this class sets no unit or base, and it is 0
     * after the no-argument constructor.
     */
    private long nextRetryTime;

    public ComputerDisconnectedMessage() {
    }

    public ComputerDisconnectedMessage(long guid, IComputer.DisconnectedCode disconnectedCode, long nextRetryTime) {
        this.guid = guid;
        this.disconnectedCode = disconnectedCode;
        this.nextRetryTime = nextRetryTime;
    }

    public long getGuid() {
        return guid;
    }

    public IComputer.DisconnectedCode getDisconnectedCode() {
        return disconnectedCode;
    }

    public long getNextRetryTime() {
        return nextRetryTime;
    }

    @Override
    public String toString() {
        // Prints the retry time as a raw number, not a formatted date.
        return super.toString() + "[guid=" + guid + ", disconnectedCode=" + disconnectedCode + ", nextRetryTime=" + nextRetryTime + "]";
    }
}
