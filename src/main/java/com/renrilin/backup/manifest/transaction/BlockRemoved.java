package com.renrilin.backup.manifest.transaction;

import java.nio.ByteBuffer;

/**
 * A transaction: the archive removed a block.
 */
public class BlockRemoved {

    /** bytes of a record: timestamp[8] blockNumber[8] */
    public static final int SIZE = 16;

    private final long timestamp;

    private final long blockNumber;

    public BlockRemoved(long timestamp, long blockNumber) {
        this.timestamp = timestamp;
        this.blockNumber = blockNumber;
    }

    /** Reads the next record of the buffer. */
    public BlockRemoved(ByteBuffer buffer) {
        this(buffer.getLong(), buffer.getLong());
    }

    public long getBlockNumber() {
        return blockNumber;
    }

    /** @return the record, ready to write */
    public ByteBuffer toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(SIZE);
        buffer.putLong(timestamp).putLong(blockNumber).flip();
        return buffer;
    }

    @Override
    public String toString() {
        return "BlockRemoved[" + blockNumber + " at " + timestamp + "]";
    }
}
