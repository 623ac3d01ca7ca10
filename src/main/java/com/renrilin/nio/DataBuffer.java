package com.renrilin.nio;

import java.nio.ByteBuffer;

/**
 * A piece of data to send or that was received, held in a ByteBuffer between its position and
 * limit.
 */
public class DataBuffer {

    private final ByteBuffer buffer;

    public DataBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    @Override
    public String toString() {
        return "DataBuffer[" + buffer + "]";
    }
}
