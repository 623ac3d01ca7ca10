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

    private int percent;

    public SyncTxLogMessage() {
    }

    /**
     * @param percent how much of the records asked for have been sent with this one
     */
    public SyncTxLogMessage(byte[] records, boolean done, long lastBlockNum, int percent) {
        this.records = records;
        this.done = done;
        this.lastBlockNum = lastBlockNum;
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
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
