package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.transaction.BlockRemoved;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.DataFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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

    /** @return the MD5 of the records; both sides of a backup hold the same log when these match */
    public synchronized MD5Value getChecksum() throws IOException {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        long size = getDataSize();
        for (long position = 0; position < size; position += 65536) {
            md5.update(getBytes((int) Math.min(65536, size - position), position));
        }
        return new MD5Value(md5.digest());
    }

    /** @return the record bytes from record number first on, at most max records */
    public synchronized byte[] getRecordBytes(long first, int max) throws IOException {
        long numRecords = getNumRecords();
        if (first >= numRecords) {
            return new byte[0];
        }
        int count = (int) Math.min(max, numRecords - first);
        return getBytes(count * BlockRemoved.SIZE, first * BlockRemoved.SIZE);
    }

    /** Appends records as getRecordBytes returns them. */
    public synchronized void appendRecordBytes(byte[] records) throws IOException {
        write(ByteBuffer.wrap(records), getDataSize());
    }
}
