package com.renrilin.backup.message.manifest.sync;

import com.renrilin.messaging.message.Message;

/**
 * Asks the archive's side for its transaction log records from a record number on; with replace,
 * for its whole file manifest first.
 */
public class SyncTxLogRequestMessage extends Message implements IBackupSourceSyncMessage {

    private static final long serialVersionUID = 5537947005082933014L;

    private long firstRecord;

    private boolean replace;

    public SyncTxLogRequestMessage() {
    }

    public SyncTxLogRequestMessage(long firstRecord, boolean replace) {
        this.firstRecord = firstRecord;
        this.replace = replace;
    }

    public long getFirstRecord() {
        return firstRecord;
    }

    public boolean isReplace() {
        return replace;
    }

    @Override
    public String toString() {
        return "SyncTxLogRequestMessage[firstRecord=" + firstRecord + ", replace=" + replace + "]";
    }
}
