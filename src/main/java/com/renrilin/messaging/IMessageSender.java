package com.renrilin.messaging;

/**
 * The transport under a session.
 */
public interface IMessageSender {

    void sendMessage(IMessage message) throws MessageException;

    void close();

    long getLastReadTime();

    long getLastWriteTime();

    /**
     * @return true while received messages are being handled
     */
    boolean isActive();

    int getNumberPendingMessages();

    double getReadRateInBytesPerSec();

    double getAverageReadRateInBytesPerSec();

    double getWriteRateInBytesPerSec();

    double getAverageWriteRateInBytesPerSec();
}
