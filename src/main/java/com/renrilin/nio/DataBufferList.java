package com.renrilin.nio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.GatheringByteChannel;

/**
 * The buffers of one unit of sending, written in order. Writing works on views of the buffers,
 * so the given DataBuffers keep their positions and can be sent again.
 */
public class DataBufferList {

    private final ByteBuffer[] views;

    private final boolean priority;

    private final int originalTotalBytes;

    public DataBufferList(DataBuffer[] dataBuffers, boolean priority) {
        this.priority = priority;
        views = new ByteBuffer[dataBuffers.length];
        int total = 0;
        for (int i = 0; i < dataBuffers.length; i++) {
            views[i] = dataBuffers[i].getBuffer().duplicate();
            total += views[i].remaining();
        }
        originalTotalBytes = total;
    }

    public boolean isPriority() {
        return priority;
    }

    /**
     * @return the number of bytes the list held when it was made
     */
    public int getOriginalTotalBytes() {
        return originalTotalBytes;
    }

    /**
     * Writes as much of the unsent data as the channel takes.
     */
    public long writeTo(GatheringByteChannel channel) throws IOException {
        return channel.write(views);
    }

    public boolean hasRemaining() {
        for (ByteBuffer view : views) {
            if (view.hasRemaining()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "DataBufferList[#buffers=" + views.length + ", bytes=" + originalTotalBytes + ", priority=" + priority + "]";
    }
}
