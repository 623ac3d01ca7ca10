package com.renrilin.nio.net;

import com.renrilin.nio.DataBuffer;
import com.renrilin.nio.DataBufferList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * One connection of a Factory. Writes go through a bounded send queue that the factory drains when
 * the socket can take data. This class reads raw bytes for getDataBufferList; subclasses override
 * read to parse the stream themselves. Subclasses need a public no-argument constructor.
 */
public class Connection implements IConnection {

    public static final byte DISCONNECTED = 0;

    public static final byte CONNECTED = 1;

    protected static final Logger log = Logger.getLogger(Connection.class.getName());

    private static final int DEFAULT_SEND_QUEUE_BYTES = 1024 * 1024;

    private static final int RAW_READ_BYTES = 65536;

    private volatile byte state = DISCONNECTED;

    private Context context;

    private final SendBufferQueue sendQueue = new SendBufferQueue(this, DEFAULT_SEND_QUEUE_BYTES);

    // the list being written, touched by the selector thread only
    private DataBufferList sending;

    private ByteBuffer rawBuffer;

    private volatile long lastReadTime;

    private volatile long lastWriteTime;

    final RateMeter readMeter = new RateMeter();

    final RateMeter writeMeter = new RateMeter();

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Sets how many bytes may wait to be sent before write blocks.
     */
    public void setSendQueueSize(int bytes) {
        sendQueue.setMaxSize(bytes);
    }

    public void write(DataBufferList dataBufferList) throws IOException {
        try {
            sendQueue.enqueue(dataBufferList);
        } catch (SendBufferQueue.ClosedException e) {
            throw new DisconnectedException("Connection closed: " + this, e);
        }
    }

    /**
     * @return true if write would block for this data now
     */
    public boolean isFull(DataBufferList dataBufferList) {
        return sendQueue.isFull(dataBufferList);
    }

    /**
     * Sends queued data until the socket is full or the queue is empty. Selector thread only.
     */
    final long writeQueued() throws IOException {
        final SocketChannel channel = context.getChannel();
        if (channel == null) {
            throw new DisconnectedException("Channel closed: " + this, null);
        }
        long written = 0;
        if (sending == null) {
            sending = sendQueue.getNext();
        }
        while (sending != null) {
            written += sending.writeTo(channel);
            if (sending.hasRemaining()) {
                break;
            }
            sending = sendQueue.getNext();
        }
        return written;
    }

    public int read() throws IOException {
        final SocketChannel channel = context.getChannel();
        if (channel == null) {
            throw new IOException("read() Channel is NULL, closed " + this);
        }
        synchronized (this) {
            if (rawBuffer == null) {
                rawBuffer = ByteBuffer.allocate(RAW_READ_BYTES);
            }
            final int n = channel.read(rawBuffer);
            if (n == -1) {
                throw new IOException("End-of-stream " + this);
            }
            if (!rawBuffer.hasRemaining()) {
                // full until getDataBufferList takes the data
                context.removeReadInterest();
            }
            return n;
        }
    }

    public synchronized DataBufferList getDataBufferList() throws IOException {
        if (rawBuffer == null || rawBuffer.position() == 0) {
            return null;
        }
        final byte[] data = Arrays.copyOf(rawBuffer.array(), rawBuffer.position());
        rawBuffer.clear();
        context.addReadInterest();
        return new DataBufferList(new DataBuffer[] { new DataBuffer(ByteBuffer.wrap(data)) }, false);
    }

    /**
     * Closes the send queue and the channel; the handler hears of it once.
     */
    public void close() {
        state = DISCONNECTED;
        sendQueue.close();
        if (context != null) {
            context.close();
        }
    }

    public long getLastReadTime() {
        return lastReadTime;
    }

    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public long getLastWriteTime() {
        return lastWriteTime;
    }

    public void setLastWriteTime(long lastWriteTime) {
        this.lastWriteTime = lastWriteTime;
    }

    public double getReadRateInBytesPerSec() {
        return readMeter.getRate();
    }

    public double getAverageReadRateInBytesPerSec() {
        return readMeter.getAverageRate();
    }

    public double getWriteRateInBytesPerSec() {
        return writeMeter.getRate();
    }

    public double getAverageWriteRateInBytesPerSec() {
        return writeMeter.getAverageRate();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[state=" + state + ", " + context + ", " + sendQueue + "]";
    }
}
