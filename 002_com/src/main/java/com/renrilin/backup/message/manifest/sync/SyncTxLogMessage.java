package com.renrilin.backup.message.manifest.sync;

import com.renrilin.messaging.message.Message;

/**
 * Transaction log records of the archive, as TransactionLog.getRecordBytes gives them; the last
 * one of a sync says done and carries the archive's last block number.
 */
public class SyncTxLogMessage extends Message implements IBackupTargetSyncMessage {

    private static final long serialVersionUID = -7999639455924023320L;

    private byte[] records;

    private boolean done;

    private long lastBlockNum;

    public SyncTxLogMessage() {
    }

    public SyncTxLogMessage(byte[] records, boolean done, long lastBlockNum) {
        this.records = records;
        this.done = done;
        this.lastBlockNum = lastBlockNum;
    }

    public byte[] getRecords() {
        return records;
    }

    public boolean isDone() {
        return done;
    }

    public long getLastBlockNum() {
        return lastBlockNum;
    }

    @Override
    public String toString() {
        return "SyncTxLogMessage[#bytes=" + records.length + ", done=" + done + ", lastBlockNum=" + lastBlockNum + "]";
    }
}
