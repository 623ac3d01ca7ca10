/*
 * Class lookup by wire id for one session: addType and hasType cut the remote id to its low 16
 * bits, so ids 0x10001 and 0x20001 share key 1 and the later addType replaces the earlier class.
 * newInstance needs a no-argument constructor and turns reflective failures into
 * IllegalStateException.
 */
package com.renrilin.messaging.nio;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The message classes of one session, keyed by the 16-bit wire id that MessageConnection sends.
 */
class MessageFactory implements IMessageFactory {

    private final Map<Short, Class<?>> types = new ConcurrentHashMap<Short, Class<?>>();

    public IMessage newInstance(short typeId) {
        final Class<?> type = types.get(typeId);
        if (type == null) {
            return null;
        }
        try {
            return (IMessage) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create message " + type, e);
        }
    }

    public void addType(long remoteId, Class<?> type) {
        types.put((short) remoteId, type);
    }

    public boolean hasType(long remoteId) {
        return types.containsKey((short) remoteId);
    }
}
