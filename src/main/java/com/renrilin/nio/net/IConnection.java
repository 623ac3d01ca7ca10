package com.renrilin.nio.net;

import com.renrilin.nio.DataBufferList;

import java.io.IOException;

/**
 * One TCP connection made by a Factory. State 0 means not connected.
 */
public interface IConnection {

    byte getState();

    void setState(byte state);

    /**
     * Queues data to send; blocks while the send queue is full.
     */
    void write(DataBufferList dataBufferList) throws IOException;

    /**
     * Reads what the socket has; the factory calls this when the channel is readable.
     */
    int read() throws IOException;

    /**
     * Takes the data read so far, or null if there is none.
     */
    DataBufferList getDataBufferList() throws IOException;

    Context getContext();

    void setContext(Context context);

    void close();

    long getLastReadTime();

    void setLastReadTime(long lastReadTime);

    long getLastWriteTime();

    void setLastWriteTime(long lastWriteTime);

    double getReadRateInBytesPerSec();

    double getAverageReadRateInBytesPerSec();

    double getWriteRateInBytesPerSec();

    double getAverageWriteRateInBytesPerSec();
}
