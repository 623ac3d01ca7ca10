package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.transaction.BlockRemoved;
import com.renrilin.io.DataFile;

import java.io.IOException;

/**
 * The archive's changes in the order they were made, so the other side can follow them: one
 * fixed-size record per transaction.
 */
public class TransactionLog extends DataFile {

    public TransactionLog(String path) {
        super(path);
    }

    /** Appends the transaction. */
    public synchronized void commitTransaction(BlockRemoved tx) throws IOException {
        write(tx.toBytes(), getDataSize());
    }

    public synchronized long getNumRecords() {
        return getDataSize() / BlockRemoved.SIZE;
    }
}
