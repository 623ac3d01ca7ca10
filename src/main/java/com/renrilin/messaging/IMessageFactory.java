package com.renrilin.messaging;

/**
 * The message classes one session knows, by remote id. Lookups use the 16-bit wire id.
 */
public interface IMessageFactory {

    /**
     * @return a new message of the class registered for the wire id, or null if none is
     */
    IMessage newInstance(short typeId);

    void addType(long remoteId, Class<?> type);

    boolean hasType(long remoteId);
}
