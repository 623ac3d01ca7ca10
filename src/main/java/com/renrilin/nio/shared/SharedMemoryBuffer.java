package com.renrilin.nio.shared;

import com.renrilin.nio.DataBuffer;

import java.nio.ByteBuffer;

/**
 * A message body kept in one buffer that is sent as it is, without serialization. The same buffer
 * may be sent many times; reset makes all of its data current again.
 */
public class SharedMemoryBuffer extends DataBuffer {

    public SharedMemoryBuffer(ByteBuffer buffer) {
        super(buffer);
    }

    public void reset() {
        getBuffer().rewind();
    }
}
